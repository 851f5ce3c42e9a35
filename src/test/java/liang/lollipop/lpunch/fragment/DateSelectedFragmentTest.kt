/*
 * Covers the DateSelectedFragment sheet, opened through its static show with a year, month and day
 * inside a test-only activity that records each onDateSelected call. The tests check which month
 * buttons are enabled, how many days the strip holds, that the sheet comes back after recreation,
 * that clicks and drags are reported but the opening scroll is not, and that the skin colours the
 * selected month. open has to run before the view helpers, because it assigns controller, host and
 * sheet.
 */
package liang.lollipop.lpunch.fragment

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.Calendar
import java.util.GregorianCalendar
import liang.lollipop.lpunch.LApplication
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.activity.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DateSelectedFragmentTest {

    /** Test-only host: no activity of the app implements OnSelectedListener. */
    class Host : BaseActivity(), DateSelectedFragment.OnSelectedListener {
        /**
         * One [year, month, day] entry per callback, in call order.
         */
        val picked = ArrayList<List<Int>>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, so views inflated afterwards use it.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onDateSelected(year: Int, month: Int, day: Int) {
            picked.add(listOf(year, month, day))
        }
    }

    /**
     * Read once per test instance; month is converted to 1-based to match the fragment's
     * arguments.
     */
    private val now = Calendar.getInstance()
    private val year = now.get(Calendar.YEAR)
    private val month = now.get(Calendar.MONTH) + 1
    private lateinit var controller: ActivityController<Host>
    private lateinit var host: Host
    private lateinit var sheet: View
    private val days get() = sheet.findViewById<RecyclerView>(R.id.dayGroup)

    private fun open(y: Int, m: Int, d: Int) {
        // setup carries the activity through create, start and resume.
        controller = Robolectric.buildActivity(Host::class.java).setup()
        host = controller.get()
        DateSelectedFragment.show(host.supportFragmentManager, y, m, d)
        idle()
        // The sheet is looked up by the "DateSelected" tag after idling, once the fragment
        // transaction has run.
        sheet = host.supportFragmentManager.findFragmentByTag("DateSelected")!!.requireView()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    private fun view(id: Int) = sheet.findViewById<TextView>(id)
    /**
     * Month buttons month1 to month12 are resolved by id name at runtime.
     */
    private fun month(m: Int) = view(host.resources.getIdentifier("month$m", "id", host.packageName))
    private fun click(v: View) = v.performClick().also { idle() }
    /**
     * GregorianCalendar months are 0-based, hence m − 1; length(2024, 2) is 29.
     */
    private fun length(y: Int, m: Int) = GregorianCalendar(y, m - 1, 1).getActualMaximum(Calendar.DATE)
    private fun enabled() = (1..12).map { month(it).isEnabled }

    /** The day in the middle of the strip. */
    private fun shown() = (0 until days.childCount).map { days.getChildAt(it) as TextView }
            .minBy { Math.abs(it.left + it.right - days.width) }.text.toString().toInt()

    @Test
    fun yearsMonthsAndDays() {
        open(year - 3, 2, 1) // any year but this one is last year: all months, whole February
        assertEquals(List(12) { true }, enabled())
        // The strip holds every day of last year's February.
        assertEquals(length(year - 1, 2), days.adapter!!.itemCount)
        click(view(R.id.thisYear))
        // In the current year, only months up to this one are enabled.
        assertEquals((1..12).map { it <= month }, enabled())
        click(month(month))
        // The current month shows days only up to today.
        assertEquals(now.get(Calendar.DATE), days.adapter!!.itemCount)
        controller.recreate() // as on rotation: the framework makes the sheet again
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("DateSelected") is DateSelectedFragment)
    }

    @Test
    fun clickAndDragTellTheHost() {
        open(year - 3, 1, 31)
        assertEquals(emptyList<Any>(), host.picked) // the scroll while opening is not reported
        click(month(2))
        assertEquals(length(year - 1, 2), days.adapter!!.itemCount)
        val t = SystemClock.uptimeMillis()
        for (i in 0..10) {
            // Actions 0, 2 and 1 are DOWN, MOVE and UP; x runs from 100 to 200 over 200 ms,
            // dragging the strip to the right.
            days.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, if (i == 0) 0 else if (i == 10) 1 else 2, 100f + i * 10, 20f, 0))
        }
        idle()
        assertTrue(shown() < length(year - 1, 2)) // the drag moved the strip back from the last day
        // The last report names the day that ended in the centre of the strip.
        assertEquals(listOf(year - 1, 2, shown()), host.picked.last())
    }

    /** SkinHelper pushes a changed skin to the started activities through updateSkin. */
    @Test
    fun selectedColourFollowsSkin() {
        open(year, month, 1)
        val skin = (host.application as LApplication).appSkin
        // Calls updateSkin directly with the application's skin, as a skin push would.
        host.updateSkin(skin)
        idle()
        assertEquals(skin.colorPrimary, month(month).currentTextColor)
        // The current month and the thisYear label both take colorPrimary.
        assertEquals(skin.colorPrimary, view(R.id.thisYear).currentTextColor)
    }
}
