package liang.lollipop.skin

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/**
 * Turns an AppBarLayout's offset into one of three states and reports each change once: EXPANDED
 * at offset 0, COLLAPSED once the whole scroll range is used, IDLE in between.
 */
class AppBarStateChangeListener(private val listener: OnAppBarStateChangeListener) :
    AppBarLayout.OnOffsetChangedListener {

    companion object {
        const val IDLE = 0
        const val EXPANDED = 1
        const val COLLAPSED = 2
    }

    /**
     * Matches no state, so the first offset is always reported.
     */
    private var currentState = -1

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val state = when {
            verticalOffset == 0 -> EXPANDED
            abs(verticalOffset) >= appBarLayout.totalScrollRange -> COLLAPSED
            else -> IDLE
        }
        if (state != currentState) {
            currentState = state
            listener.onAppBarStateChangeed(appBarLayout, state)
        }
    }

    interface OnAppBarStateChangeListener {
        fun onAppBarStateChangeed(appBarLayout: AppBarLayout, state: Int)
    }

}
