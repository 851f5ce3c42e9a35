/*
 * Robolectric tests that reach AddStampActivity through the main screen's create button, as a user
 * does, and run against the app's real database through DBHelper. Each test seeds flags, acts
 * through clicks, hand-made touch events and dialogs, then checks both the list on screen and the
 * stored flags, often by also opening a fresh main screen. Main-looper time only moves when idle
 * advances it, and background work is awaited with Screens.waitFor.
 */
package liang.lollipop.lpunch.activity

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.Screens
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.utils.StringToColorUtil
import liang.lollipop.lpunch.view.AdornView
import liang.lollipop.skin.SkinApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * The fixed screen size gives the list a known width, which the swipe and drag distances below are
 * worked out from.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AddStampActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test opens its own handle, and close()
     * shuts it afterwards.
     */
    private val db = DBHelper.write(app)

    @After
    fun close() = db.close()

    private fun flags(): List<FlagInfo> {
        // all is only filled if selectAllFlag runs its callback before it returns.
        var all = listOf<FlagInfo>()
        db.selectAllFlag { all = it }
        return all
    }

    private fun seed(vararg names: String, removed: String? = null) {
        // Seeded flags get the colour their name gives, the same rule the add test expects for a
        // typed name.
        names.forEach { db.installFlag(FlagInfo().apply { name = it; color = StringToColorUtil.format(it) }) }
        // The removed name must be one of the seeded names, otherwise first() throws.
        removed?.let { name -> db.removeFlag(flags().first { it.name == name }.id) }
    }

    /**
     * Moves the paused main looper's clock forward and runs whatever falls due, one second by
     * default.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** As a user gets there: the create button of the main screen. */
    private fun open(): AddStampActivity {
        val main = Screens.start<PunchActivity>(Screens.launcherIntent()).get()
        // The click only records the intent, so the test starts the next activity from it by hand.
        main.findViewById<AppCompatImageButton>(R.id.createBtn).performClick()
        return Screens.start<AddStampActivity>(shadowOf(main).nextStartedActivity).get()
    }

    private fun list(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Positions without a laid-out view are dropped, so only items currently on screen are named.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).mapNotNull {
        list.layoutManager!!.findViewByPosition(it)?.findViewById<TextView>(R.id.nameView)?.text?.toString()
    }

    private fun mainNames(): List<String> {
        // A fresh main screen loads from the database, so this shows what was stored, not what the
        // add screen holds.
        val list = list(Screens.start<PunchActivity>(Screens.launcherIntent()).get())
        Screens.waitFor { list.adapter!!.itemCount > 0 }
        idle()
        return names(list)
    }

    /** Touches the middle of item [from], optionally holds it, moves by (dx, dy) and lifts. */
    private fun gesture(list: RecyclerView, from: Int, dx: Float, dy: Float, hold: Boolean) {
        val view = list.layoutManager!!.findViewByPosition(from)!!
        val x = view.left + view.width / 2f
        val y = view.top + view.height / 2f
        val down = SystemClock.uptimeMillis()
        // Each move goes step/10 of the way with the same down time, so the tenth move reaches
        // (dx, dy); with dx of 252, step 5 is at x + 126.
        fun send(action: Int, step: Int) = list.dispatchTouchEvent(MotionEvent.obtain(
            down, SystemClock.uptimeMillis(), action, x + dx * step / 10, y + dy * step / 10, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        // Holding a second before moving lets the long press fire, which starts a drag instead of
        // a swipe.
        if (hold) idle()
        for (step in 1..10) {
            // Roughly one frame passes between moves.
            idle(16)
            send(MotionEvent.ACTION_MOVE, step)
        }
        send(MotionEvent.ACTION_UP, 10)
        idle()
    }

    @Test
    fun addFollowsTheNameColourAndStoresTheFlagLast() {
        seed("Run", "Swim")
        val activity = open()
        val nameView = activity.findViewById<EditText>(R.id.nameView)
        val adorn = activity.findViewById<AdornView>(R.id.adornView)
        nameView.setText("Read")
        assertEquals(StringToColorUtil.format("Read"), adorn.getColor())
        // Empty text falls back to the skin's primary colour.
        nameView.setText("")
        assertEquals((app as SkinApplication).appSkin.colorPrimary, adorn.getColor())
        nameView.setText("Read")
        activity.findViewById<View>(R.id.addBtn).performClick()
        Screens.waitFor { names(list(activity)) == listOf("Run", "Swim", "Read") }
        val all = flags()
        assertEquals(listOf("Run", "Swim", "Read"), all.map { it.name })
        assertEquals(StringToColorUtil.format("Read"), all[2].color)
        // The new flag's position is above both seeded ones, which is why it is listed last.
        assertTrue(all[2].position > maxOf(all[0].position, all[1].position))
        assertEquals(listOf("Run", "Swim", "Read"), mainNames())
    }

    @Test
    fun emptyTakenAndRemovedNames() {
        seed("Run", "Swim", "Read", "Cook", "Walk", removed = "Swim")
        val activity = open()
        val nameView = activity.findViewById<EditText>(R.id.nameView)
        val add = activity.findViewById<View>(R.id.addBtn)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Text of spaces only is rejected with the same message as empty text.
        for (blank in listOf("", "   ")) {
            nameView.setText(blank)
            add.performClick()
            val toast = content.findViewById<TextView>(R.id.contextView)
            assertEquals(activity.getString(R.string.flag_is_empty), toast.text.toString())
            // The head toast takes the day's skin colour.
            assertEquals((app as SkinApplication).appSkin.colorPrimary,
                ((toast.parent as View).background as ColorDrawable).color)
            // After five seconds the toast view has left the content.
            idle(5000)
            assertNull(content.findViewById<View>(R.id.contextView))
        }
        // A toast asked for while the last one slides up shows (frames only as the clock moves).
        ShadowChoreographer.setPaused(true)
        // 29 steps of 100 ms put the clock 2.9 s past the first toast before the second click.
        add.performClick()
        repeat(29) { idle(100) }
        add.performClick()
        idle()
        ShadowChoreographer.setPaused(false)
        assertEquals(activity.getString(R.string.flag_is_empty),
            content.findViewById<TextView>(R.id.contextView)?.text?.toString())
        // The enabled name and the removed name each open a dialog with its own message instead of
        // adding a flag.
        for ((name, message) in listOf("Run" to R.string.already_enable, "Swim" to R.string.already_disable)) {
            nameView.setText(name)
            add.performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(activity.getString(message),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // "Know" for the enabled name, "retrieve" for the removed one.
            dialog.getButton(BUTTON_POSITIVE).performClick()
        }
        // Retrieving re-enables Swim, so once that is stored no disabled flag is left.
        Screens.waitFor { flags().none { it.disable } }
        idle()
        // Retrieve puts the flag back where its stored position puts it.
        assertEquals(listOf("Run", "Swim", "Read", "Cook", "Walk"), names(list(activity)))
        // Neither name made a new row: the five seeded flags remain.
        assertEquals(5, flags().size)
    }

    @Test
    fun swipeRemovesWithUndoOtherwiseDisables() {
        seed("Run", "Swim")
        val activity = open()
        val list = list(activity)
        Screens.waitFor { names(list) == listOf("Run", "Swim") }
        // A right swipe of 70% of the list's width takes the first stamp off at once.
        gesture(list, 0, list.width * 0.7f, 0f, false)
        assertEquals(listOf("Swim"), names(list))
        assertEquals(activity.getString(R.string.remove_flag, "Run"),
            activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        idle(5000)
        assertEquals(listOf("Run", "Swim"), names(list))
        // This time the snackbar is left to time out, so the removal goes through.
        gesture(list, 1, list.width * 0.7f, 0f, false)
        assertEquals(listOf("Run"), names(list))
        idle(5000)
        // The flag is kept in the database but marked disabled, while Run stays enabled.
        Screens.waitFor { flags().first { it.name == "Swim" }.disable }
        assertTrue(!flags().first { it.name == "Run" }.disable)
        // The main screen leaves the disabled flag out.
        assertEquals(listOf("Run"), mainNames())
    }

    @Test
    fun dragSavesTheOrderWhenItEnds() {
        seed("Run", "Swim")
        val activity = open()
        val list = list(activity)
        Screens.waitFor { names(list) == listOf("Run", "Swim") }
        val target = list.layoutManager!!.findViewByPosition(1)!!
        val source = list.layoutManager!!.findViewByPosition(0)!!
        // ItemTouchHelper swaps once the dragged stamp passes the neighbour's far edge.
        gesture(list, 0, (target.left - source.left) * 1.5f, (target.top - source.top) * 1.5f, true)
        // The new order reaches the database only once the drag ends.
        Screens.waitFor { flags().map { it.name } == listOf("Swim", "Run") }
        assertEquals(listOf("Swim", "Run"), names(list))
    }

    @Test
    fun aboutOpensAndBackCloses() {
        val activity = open()
        activity.findViewById<View>(R.id.aboutBtn).performClick()
        val about = Screens.start<AboutActivity>(shadowOf(activity).nextStartedActivity).get()
        // The back button finishes AboutActivity.
        about.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(about.isFinishing)
    }
}
