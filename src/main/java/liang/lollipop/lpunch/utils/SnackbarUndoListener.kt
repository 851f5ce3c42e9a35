/*
 * A click listener that passes its stored item and position to the undo lambda and ignores the
 * clicked view.
 */
package liang.lollipop.lpunch.utils

import android.view.View

class SnackbarUndoListener<T>(
    private val info: T,
    private val position: Int,
    private val undo: (T, Int) -> Unit
) : View.OnClickListener {

    override fun onClick(v: View?) {
        undo.invoke(info, position)
    }

}
