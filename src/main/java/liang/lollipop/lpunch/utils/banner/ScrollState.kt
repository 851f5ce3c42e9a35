package liang.lollipop.lpunch.utils.banner

import androidx.recyclerview.widget.RecyclerView

/**
 * value is RecyclerView's scroll state and does not follow declaration order, so ordinal cannot
 * stand in for it.
 */
internal enum class ScrollState(val value: Int) {
    IDLE(RecyclerView.SCROLL_STATE_IDLE),
    SETTLING(RecyclerView.SCROLL_STATE_SETTLING),
    DRAGGING(RecyclerView.SCROLL_STATE_DRAGGING);

    override fun toString(): String = when (this) {
        IDLE -> {
            "IDLE"
        }
        SETTLING -> {
            "SETTLING"
        }
        DRAGGING -> {
            "DRAGGING"
        }
    }

}
