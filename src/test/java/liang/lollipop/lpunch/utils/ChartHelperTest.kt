/*
 * Checks ChartHelper's three formatters on plain CountInfo lists: LineChart's twelve-month series
 * per colour, SnailsChart's week fractions and BarChart's month fractions. The time keys take the
 * form year × 100 + month, and the expected values are built from the real calendar so that month
 * lengths match.
 */
package liang.lollipop.lpunch.utils

import java.util.Calendar
import liang.lollipop.lpunch.data.CountInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartHelperTest {

    /**
     * Fixing day 1 before subtracting months keeps add from clamping; from March 31, one month
     * back is then February 1.
     */
    private fun month(ago: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -ago) }

    private fun info(color: Int, count: Int, ago: Int = 0) = CountInfo().also {
        it.color = color
        it.count = count
        // March 2024 gives 2024 × 100 + 2 + 1 = 202403.
        it.time = month(ago).let { c -> c[Calendar.YEAR] * 100 + c[Calendar.MONTH] + 1 }
    }

    /** The expected line: count / days of that month at slot 11 - monthsAgo, zeros elsewhere. */
    private fun line(vararg counts: Pair<Int, Int>) = FloatArray(12).also { data ->
        counts.forEach { (ago, n) -> data[11 - ago] = n / month(ago).getActualMaximum(Calendar.DAY_OF_MONTH).toFloat() }
    }.toList()

    /**
     * One entry per colour is expected, so associate keeps a single series for each.
     */
    private fun lines(vararg infos: CountInfo) =
            ChartHelper.LineChart.format12MonthData(infos.toList()).associate { it.color to it.progress.toList() }

    @Test
    fun twelveMonthLinesPadEveryColour() {
        val (red, blue) = 0xFFFF0000.toInt() to 0xFF0000FF.toInt()
        // Red three months ago lands in slot 8 at 15/days. Blue months 0, 1 and 11 land in slots
        // 11, 10 and 0, whatever order the inputs come in.
        assertEquals(mapOf(red to line(3 to 15), blue to line(0 to 31, 1 to 9, 11 to 4)),
                lines(info(red, 15, 3), info(blue, 31), info(blue, 4, 11), info(blue, 9, 1)))
    }

    /** selectByMonth hands the chart 13 months: the same month last year up to this one. */
    @Test
    fun aMonthBeforeTheWindowDoesNotShiftTheLine() {
        val green = 0xFF00FF00.toInt()
        // Twelve months ago would be slot 11 − 12 = −1, so it is dropped, and slot 0 stays zero.
        assertEquals(mapOf(green to line(0 to 20)), lines(info(green, 6, 12), info(green, 20)))
    }

    @Test
    fun weekAndMonthFractions() {
        val infos = listOf(info(1, 7), info(2, 3))
        // The week fraction is count / 7, so 7 gives 1 and 3 gives 3/7.
        assertEquals(listOf(1f to 1, 3 / 7f to 2), ChartHelper.SnailsChart.weekData(infos).map { it.progress to it.color })
        // The month fraction divides by 31 whatever the current month's length.
        assertEquals(listOf(Triple(7 / 31f, 1, 7), Triple(3 / 31f, 2, 3)),
                ChartHelper.BarChart.monthData(infos).map { Triple(it.progress, it.color, it.count) })
    }
}
