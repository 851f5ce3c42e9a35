/*
 * Turns a Snackbar's shown and dismissed callbacks into lambdas that also receive the item and
 * position given at construction. This lets the caller act on the entry the Snackbar refers to.
 * The dismissed lambda also gets the dismiss event code, which Event re-exports.
 */
package liang.lollipop.lpunch.utils

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class SnackbarCallback<T>(
    private val info: T,
    private val position: Int,
    private val show: ((T, Int) -> Unit)?,
    private val dismissed: (T, Int, Int) -> Unit,
) :
    BaseTransientBottomBar.BaseCallback<Snackbar>() {

    /**
     * For callers that only need dismissal; no lambda runs when the Snackbar is shown.
     */
    constructor(info: T, position: Int, dismissed: (T, Int, Int) -> Unit) : this(
        info,
        position,
        null,
        dismissed
    )

    /**
     * The dismiss event codes of BaseCallback.
     */
    object Event {

        const val DISMISS_EVENT_ACTION = BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION

        const val DISMISS_EVENT_CONSECUTIVE = BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE

        const val DISMISS_EVENT_MANUAL = BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL

        const val DISMISS_EVENT_SWIPE = BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE

        const val DISMISS_EVENT_TIMEOUT = BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT

    }

    /**
     * event is one of the DISMISS_EVENT codes, for example DISMISS_EVENT_ACTION when the action
     * button closed the Snackbar.
     */
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        dismissed.invoke(info, position, event)
    }

    override fun onShown(transientBottomBar: Snackbar?) {
        super.onShown(transientBottomBar)
        show?.invoke(info, position)
    }

}
