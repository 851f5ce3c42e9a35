package liang.lollipop.lpunch.utils

/**
 * Two digits with a leading zero for values below ten: 3 gives "03" and 12 gives "12".
 */
fun Int.format(): String {
    return if (this in 0..9) {
        "0$this"
    } else {
        this.toString()
    }
}

/**
 * Keeps the RGB and sets the alpha to 0x60, so the colour shows through lightly. For example,
 * 0xFF336699 becomes 0x60336699.
 */
fun Int.alpha(): Int {
    return (this and 0x00FFFFFF) or (0x60 shl 24)
}

/**
 * The colour that the given day's skin has. LApplication seeds the skin from the "MM-dd" text of
 * the day, so the year does not change the colour.
 */
fun dateToColor(year: Int, month: Int, day: Int): Int {
    return StringToColorUtil.format("${month.format()}-${day.format()}")
}
