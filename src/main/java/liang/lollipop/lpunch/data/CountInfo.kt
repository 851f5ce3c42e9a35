package liang.lollipop.lpunch.data

/**
 * Punch count of one flag over a period. time is the month as yyyyMM (202403 for March 2024),
 * or 0 when the count is not grouped by month.
 */
class CountInfo {

    companion object {
        /**
         * Orders counts by month, oldest first.
         */
        val timeComparator: Comparator<CountInfo> = Comparator { o1, o2 ->
            o1.time.compareTo(o2.time)
        }
    }

    var name = ""
    var color: Int = 0xFFFFFFFF.toInt()
    var count = 0
    var time = 0
}
