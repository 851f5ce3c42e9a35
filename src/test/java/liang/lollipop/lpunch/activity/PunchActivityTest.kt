/*
 * Drives the main punch screen at a fixed 360x640dp size through Robolectric. Each test seeds
 * flags with DBHelper, launches PunchActivity through Screens and waits in open until the list has
 * settled. It then acts through clicks, raw touch events, app bar expansion or lifecycle moves. It
 * checks both the views and what the database holds afterwards. The helpers share the application
 * context and the main looper. Any helper that reads list items depends on open having waited
 * first, because items only have view holders once they are laid out.
 */
package liang.lollipop.lpunch.activity

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.Screens
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.drawable.AdornDrawable
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.utils.StringToColorUtil
import liang.lollipop.skin.SkinApplication
import org.jetbrains.anko.doAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PunchActivityTest {

    /**
     * The same application object serves as the DBHelper context and is cast to SkinApplication in
     * the skin tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the main looper's shadow; idleFor on it moves the paused clock
     * and runs whatever was posted for that time.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Locale.US keeps the digits ASCII whatever the default locale is; on the 5th, "dd" gives
     * "05".
     */
    private fun today(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).format(Calendar.getInstance().time)

    /**
     * Inserts one flag per name, then reads every flag back so callers get the ids the database
     * assigned.
     */
    private fun addFlags(vararg names: String): List<FlagInfo> {
        var all = listOf<FlagInfo>()
        val db = DBHelper.write(app)
        names.forEach { db.installFlag(FlagInfo().apply { name = it }) }
        // Relies on selectAllFlag running its callback before close returns; otherwise the empty
        // starting list would be returned.
        db.selectAllFlag { all = it }.close()
        return all
    }

    /** Names of today's unpunched flags, read from the DB. */
    private fun unpunched(): List<String> {
        var names = listOf<String>()
        // Uses the same callback pattern as addFlags, but selectFlag yields only today's unpunched
        // flags.
        DBHelper.write(app).selectFlag { list -> names = list.map { it.name } }.close()
        return names
    }

    /**
     * Throws if a position has no bound holder, which is why callers go through open first.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView
            .findViewById<TextView>(R.id.nameView).text.toString()
    }

    /** Starts the main screen and waits until it shows [count] stamps (or the empty view). */
    private fun open(count: Int, controller: ActivityController<PunchActivity> =
        Screens.start(Screens.launcherIntent())): PunchActivity {
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val empty = activity.findViewById<View>(R.id.emptyView)
        // Both the adapter count and the laid-out child count must match. For zero, the empty view
        // must also be visible, so a screen that is still loading does not pass as empty.
        Screens.waitFor {
            list.adapter!!.itemCount == count && list.childCount == count &&
                (count > 0 || empty.visibility == View.VISIBLE)
        }
        return activity
    }

    private fun tap(activity: PunchActivity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun startShowsTodayAndTodaysFlagsOrTheEmptyView() {
        val first = open(0)
        assertEquals(today("dd"), first.findViewById<TextView>(R.id.dayNumView).text.toString())
        val fragmentView = first.supportFragmentManager.findFragmentById(R.id.punchFragment)!!.requireView()
        // The empty view inside the fragment and the toolbar each hold their own createBtn and
        // chartBtn; searching from each root picks that root's copy. nextStartedActivity consumes
        // the intent, so each check sees only the start it caused.
        for (root in listOf(fragmentView.findViewById(R.id.emptyView), first.findViewById<View>(R.id.toolbar))) {
            root.findViewById<View>(R.id.createBtn).performClick()
            assertEquals(AddStampActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
            root.findViewById<View>(R.id.chartBtn).performClick()
            assertEquals(ChartActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        }

        val flags = addFlags("run", "gone", "done", "read")
        // "gone" is removed and "done" is punched today, which leaves only "run" and "read" to
        // show.
        DBHelper.write(app).removeFlag(flags[1].id).installPunch(flags[2]).close()
        val second = open(2)
        assertEquals(listOf("run", "read"), names(second.findViewById(R.id.recyclerView)))
        // The empty view is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, second.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun firstTapMarksSecondTapPunches() {
        addFlags("run", "read")
        val activity = open(2)
        val item = activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        val check = item.findViewById<View>(R.id.checkView)
        // A first tap only marks the stamp with the check view.
        item.performClick()
        assertEquals(View.VISIBLE, check.visibility)
        // After 5100 ms of looper time the mark is cleared again, and the database still lists
        // both flags, so one tap alone never punches.
        looper.idleFor(Duration.ofMillis(5100))
        assertEquals(View.INVISIBLE, check.visibility)
        assertEquals(listOf("run", "read"), unpunched())

        item.performClick()
        assertEquals(View.VISIBLE, check.visibility)
        // Ended midway, as when the list leaves the window, the removal restores the stamp's view
        // (frames only as the clock moves).
        ShadowChoreographer.setPaused(true)
        val animator = activity.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator!!
        // The second tap while marked starts the punch and the removal animation.
        item.performClick()
        // Ten 20 ms steps move the paused animation only partway.
        repeat(10) { looper.idleFor(Duration.ofMillis(20)) }
        animator.endAnimations()
        // Alpha back at 1 means a holder reused after the interrupted animation is not left faded.
        assertEquals(1f, item.alpha)
        assertFalse(animator.isRunning)
        ShadowChoreographer.setPaused(false)
        looper.idleFor(Duration.ofMillis(20)) // the frame asked for while paused
        // The punch is saved off the main thread, so the test polls the database instead of
        // asserting at once.
        Screens.waitFor { unpunched() == listOf("read") }
        assertEquals(listOf("read"), names(activity.findViewById(R.id.recyclerView)))
        // A fresh launch shows the same single stamp, so the removal was stored and not only
        // drawn.
        assertEquals(listOf("read"), names(open(1).findViewById(R.id.recyclerView)))
    }

    @Test
    fun longPressDragSwapsAndSavesTheOrder() {
        addFlags("run", "read")
        val list = open(2).findViewById<RecyclerView>(R.id.recyclerView)
        // Centres come from the laid-out positions before any touch moves them.
        val centres = (0..1).map {
            val v = list.findViewHolderForAdapterPosition(it)!!.itemView
            floatArrayOf(v.left + v.width / 2f, v.top + v.height / 2f)
        }
        // All events of one gesture share this down time, as MotionEvent expects.
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
        }
        val (from, to) = centres
        touch(MotionEvent.ACTION_DOWN, from[0], from[1])
        // Waiting 100 ms past the long-press timeout lets the long press start the drag.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // A little past the second stamp's centre, as a finger overshoots.
        for (step in 1..12) {
            // Steps run to 12 of 10, so the last move lands at 120% of the way; step 12 gives from
            // + 1.2 × (to − from).
            touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10)
            looper.idleFor(Duration.ofMillis(20))
        }
        touch(MotionEvent.ACTION_UP, to[0], to[1])
        // The swap shows as soon as the finger lifts.
        assertEquals(listOf("read", "run"), names(list))
        // The new order is saved asynchronously, so the test polls until both positions are
        // stored.
        Screens.waitFor { unpunched() == listOf("read", "run") }
        assertEquals(listOf("read", "run"), names(open(2).findViewById(R.id.recyclerView)))
    }

    @Test
    fun collapsingSwapsTheBigNumberForTheSmallDate() {
        val activity = open(0)
        val bar = activity.findViewById<AppBarLayout>(R.id.appBarLayout)
        val big = activity.findViewById<TextView>(R.id.dayNumView)
        val small = activity.findViewById<TextView>(R.id.smallDayView)
        // Animated, the offset passes through in-between values as when the list is scrolled.
        bar.setExpanded(false, true)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, small.visibility)
        assertEquals(today("MM-dd"), small.text.toString())
        assertEquals(View.INVISIBLE, big.visibility)
        // Expanding without animation jumps straight to offset 0; 100 ms of idling lets the offset
        // listener run.
        bar.setExpanded(true, false)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, big.visibility)
        assertEquals(View.INVISIBLE, small.visibility)
    }

    @Test
    fun skinComesFromTodaysDate() {
        val activity = open(0)
        val skin = (app as SkinApplication).appSkin
        // The primary colour is derived from today's "MM-dd" text, so it changes from day to day.
        assertEquals(StringToColorUtil.format(today("MM-dd")), skin.colorPrimary)
        assertEquals(skin.colorPrimaryDark, activity.window.statusBarColor)
        // The navigation bar takes BackgroundView's colour (alpha 0x80 plus 0x40), not the
        // colorPrimaryDark that SkinActivity sets; the drift ends (Robolectric cuts the infinite
        // repeat to one round trip) back at colorPrimaryLight.
        assertEquals((0xC0 shl 24) or (skin.colorPrimaryLight and 0xFFFFFF), activity.window.navigationBarColor)
        val loading = activity.findViewById<ProgressBar>(R.id.loadingView)
        assertEquals(skin.colorAccent, loading.indeterminateTintList!!.defaultColor)
        assertEquals(skin.colorPrimaryLight, loading.progressBackgroundTintList!!.defaultColor)
        val scrim = activity.findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout).contentScrim
        // The mask keeps colorPrimary's RGB and caps its alpha at 0x50; 0xFF2196F3 becomes
        // 0x502196F3.
        assertEquals(0x50FFFFFF and skin.colorPrimary, (scrim as AdornDrawable).getColor())
    }

    @Test
    fun requestedSkinChangeReachesTheStartedScreen() {
        val controller = Screens.start<PunchActivity>(Screens.launcherIntent())
        val activity = open(0, controller)
        val skinApp = app as SkinApplication
        // A change of the accent alone, made while the screen is stopped, reaches it on return.
        controller.pause().stop()
        skinApp.appSkin.colorAccent = Color.RED
        skinApp.onSkinChange()
        controller.restart().resume()
        assertEquals(Color.RED, activity.findViewById<ProgressBar>(R.id.loadingView).indeterminateTintList!!.defaultColor)
        // parseColor rebuilds the whole skin from one primary colour; this change arrives while
        // the screen is resumed.
        skinApp.appSkin.parseColor(0xFF2196F3.toInt())
        skinApp.onSkinChange()
        assertEquals(0xFF2196F3.toInt(), skinApp.appSkin.colorPrimary)
        // The dark shade is 30 below each channel; a translucent status bar would ignore it.
        assertEquals(0xFF0378D5.toInt(), activity.window.statusBarColor)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    @Test
    fun emptyViewReturnsWhenTheLastFlagIsPunched() {
        val controller = Screens.start<PunchActivity>(Screens.launcherIntent())
        val activity = open(0, controller)
        val empty = activity.findViewById<View>(R.id.emptyView)
        // A flag added elsewhere (as in AddStampActivity) appears on return and hides the empty view.
        addFlags("run")
        // The stop and restart round trip is what makes the screen reload its flags.
        controller.pause().stop().restart().resume()
        // The reload's query has run, but the list changes only when the main thread takes it.
        Any().doAsync {}.get()
        // The reload has finished in the background but has not yet reached the adapter.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // Reuses the same controller, so this only waits for the list and does not launch again.
        open(1, controller)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, empty.visibility)

        // The first tap marks the stamp and the second punches it.
        tap(activity, 0)
        tap(activity, 0)
        Screens.waitFor { unpunched().isEmpty() }
        // Lets the removal animation and the empty-view update run before the visibility is read.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
