package liang.lollipop.lpunch.activity

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.Calendar
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.Screens
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChartActivityTest {

    private fun day(shift: Int) = Calendar.getInstance().apply { add(Calendar.DATE, shift) }

    private fun color(name: String) = name.hashCode() or Color.BLACK

    @Test
    fun chartsShowWeekMonthAndYear() {
        // Run today; Read today and another day of this week (Sunday to Saturday); Swim on the
        // Saturday before it.
        val dow = day(0).get(Calendar.DAY_OF_WEEK)
        val plan = mapOf("Run" to listOf(0), "Read" to listOf(0, if (dow == 1) 1 else -1), "Swim" to listOf(-dow))
        val db = DBHelper.write(RuntimeEnvironment.getApplication())
        plan.keys.forEach { n -> db.installFlag(FlagInfo().also { it.name = n; it.color = color(n) }) }
        db.selectAllFlag { flags -> flags.forEach { f -> plan[f.name]!!.map(::day).forEach {
            db.installPunch(f, it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DATE))
        } } }.close()

        val punch = Screens.start<PunchActivity>(Screens.launcherIntent()).get()
        punch.findViewById<View>(R.id.chartBtn).performClick()
        val chart = Screens.start<ChartActivity>(shadowOf(punch).nextStartedActivity).get()
        // The charts keep their data in their drawables: check what they draw.
        fun draw(id: Int) = Canvas().let { chart.findViewById<View>(id).draw(it); shadowOf(it) }
        val legend = chart.findViewById<ViewGroup>(R.id.snailsLegendView)
        Screens.waitFor { legend.childCount > 0 && draw(R.id.barChartView).linePaintHistoryCount > 0 &&
                draw(R.id.lineChartView).pathPaintHistoryCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // Legend and rings: one per flag punched this week, with its colour and count.
        val rows = (0 until legend.childCount).map { legend.getChildAt(it) as TextView }.associate {
            it.text.toString() to (it.compoundDrawablesRelative[0] as GradientDrawable).color!!.defaultColor
        }
        assertEquals(mapOf("Run  1" to color("Run"), "Read  2" to color("Read")), rows)
        val snails = draw(R.id.snailsView)
        // A ring sweeps count/7 of the circle (the canvas keeps only the last paint, not each colour).
        assertEquals(listOf(1, 2), (0 until snails.arcPaintHistoryCount)
                .map { Math.round(snails.getDrawnArc(it).sweepAngle * 7 / 360) }.sorted())
        // Bars: one per flag punched this month, its count as text.
        val month = day(0).get(Calendar.MONTH)
        val counts = plan.values.map { d -> d.count { day(it).get(Calendar.MONTH) == month } }.filter { it > 0 }
        val bars = draw(R.id.barChartView)
        assertEquals(counts.sorted(), (0 until bars.textHistoryCount).map { bars.getDrawnTextEvent(it).text.toInt() }.sorted())
        assertEquals(counts.size, bars.linePaintHistoryCount)
        // Resized, the bars' fade spans the new height.
        val barView = chart.findViewById<View>(R.id.barChartView)
        barView.layout(barView.left, barView.top, barView.right, barView.bottom + 100)
        val fade = draw(R.id.barChartView).getDrawnLine(0).paint.shader
        assertEquals(barView.height - barView.paddingBottom, ReflectionHelpers.getField<Float>(fade, "mY1").toInt())
        // Lines: one per flag punched in the last 12 months.
        assertEquals(3, draw(R.id.lineChartView).pathPaintHistoryCount)

        chart.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(chart.isFinishing)
    }
}
