package liang.lollipop.lpunch.utils.banner

/**
 * value is the numeric state and does not follow declaration order, so ordinal cannot stand in for
 * it.
 */
internal enum class ScrollState(val value: Int) {
    IDLE(0),
    SETTLING(2),
    DRAGGING(1);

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
