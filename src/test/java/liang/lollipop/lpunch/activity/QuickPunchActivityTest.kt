/*
 * Covers the screen opened by QuickPunchActivity.ACTION with a flag's id, name and colour as
 * extras. It checks a successful punch that finishes after a tap, and the error texts for a
 * missing id, an already punched flag and a removed flag. It checks how zen mode changes the name
 * colour and the stamp's size, and that shortcuts published by ShortcutHelper route to this
 * activity with the flag id. Helpers seed flags, read back today's unpunched flags, and measure
 * the stamp by drawing AdornView onto a shadow canvas.
 */
package liang.lollipop.lpunch.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.Screens
import liang.lollipop.lpunch.activity.QuickPunchActivity.Companion.FLAG_ID
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.utils.ShortcutHelper
import liang.lollipop.lpunch.utils.setZen
import liang.lollipop.lpunch.view.AdornView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickPunchActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun flags(vararg names: String): List<FlagInfo> {
        val db = DBHelper.write(app)
        // Colour is Color.RED plus the name's length, so "Run" gets 0xFFFF0003 and names of
        // different lengths differ.
        names.forEach { n -> db.installFlag(FlagInfo().also { it.name = n; it.color = Color.RED + n.length }) }
        db.close()
        // Flags come back from the database, so they carry real ids.
        return unpunched()
    }

    private fun unpunched(): List<FlagInfo> {
        var list = listOf<FlagInfo>()
        DBHelper.write(app).selectFlag { list = it }.close()
        return list
    }

    private fun start(f: FlagInfo?) = start(Intent(QuickPunchActivity.ACTION).apply {
        // A null flag sends the intent with no extras at all.
        if (f != null) putExtra(FLAG_ID, f.id).putExtra("FLAG_NAME", f.name).putExtra("FLAG_COLOR", f.color)
    })

    private fun start(i: Intent) = Screens.start<QuickPunchActivity>(i).get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Height of the stamp's coloured rect: a 4dp line in zen mode, else the whole card. */
    private fun Activity.stamp() = Canvas().let {
        findViewById<AdornView>(R.id.adornView).draw(it)
        // The last rectangle drawn is the coloured stamp; only its height is compared.
        shadowOf(it).lastDrawnRect.rect.height()
    }

    @Test
    fun punchFromIntent() {
        val flag = flags("Run")[0]
        val activity = start(flag)
        assertEquals("Run", activity.text(R.id.nameView).text.toString())
        assertEquals(flag.color, activity.findViewById<AdornView>(R.id.adornView).getColor())
        assertEquals(app.getColor(R.color.T3), activity.text(R.id.nameView).currentTextColor) // zen
        // With zen on by default, the stamp is a thin line under a quarter of the card's height.
        assertTrue(activity.stamp() < activity.findViewById<View>(R.id.cardView).height / 4)

        activity.tap(R.id.cardView)
        // The punch is still running, so the screen stays open until it is saved.
        assertFalse(activity.isFinishing)
        Screens.waitFor { unpunched().isEmpty() }
        // One second of looper time lets the finishing step run once the punch is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun errorsZenOffAndClose() {
        val (done, gone) = flags("Done", "Gone")
        // "Done" is punched today and "Gone" is removed, so neither is left to punch.
        DBHelper.write(app).installPunch(done).removeFlag(gone.id).close()
        // The cast picks the FlagInfo? overload of start over the Intent one.
        assertEquals(app.getString(R.string.id_is_none), start(null as FlagInfo?).text(R.id.errorView).text)
        app.setZen(false)
        for (flag in listOf(done, gone)) {
            val activity = start(flag)
            // Both an already punched flag and a removed flag end in the same punch_end message.
            Screens.waitFor { activity.text(R.id.errorView).text == app.getString(R.string.punch_end) }
            assertEquals(Color.WHITE, activity.text(R.id.nameView).currentTextColor)
            // With zen off, the coloured rectangle fills the whole AdornView.
            assertEquals(activity.findViewById<View>(R.id.adornView).height.toFloat(), activity.stamp())
            // In the error state, tapping the root closes the screen.
            activity.tap(R.id.rootGroup)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun shortcutsStartQuickPunch() {
        val all = flags("Run", "Read")
        ShortcutHelper(app).addShortcutFromFlag(all[0]).addShortcutFromFlag(all[1]).setShortcuts()
        val manager = app.getSystemService(ShortcutManager::class.java)
        val shortcuts = manager.dynamicShortcuts
        assertEquals(listOf("Run", "Read"), shortcuts.map { it.shortLabel.toString() })
        for ((i, s) in shortcuts.withIndex()) {
            assertEquals(QuickPunchActivity::class.java.name,
                    app.packageManager.resolveActivity(s.intent!!, 0)!!.activityInfo.name)
            // Each shortcut carries its flag's id as a string extra under FLAG_ID.
            assertEquals(all[i].id, s.intent!!.getStringExtra(FLAG_ID))
        }
        // Punches "Read" through its shortcut intent, leaving only "Run".
        start(shortcuts[1].intent!!).tap(R.id.cardView)
        Screens.waitFor { unpunched().map { it.name } == listOf("Run") }

        // A helper with nothing added leaves the published set as it was, still two shortcuts.
        ShortcutHelper(app).setShortcuts()
        assertEquals(2, manager.dynamicShortcuts.size)

        // More flags than the system takes: the first ones up to its maximum are published.
        val max = manager.maxShortcutCountPerActivity
        // These flags exist only in memory, with ids "1" to max+1.
        val many = (1..max + 1).map { n -> FlagInfo().also { it.id = "$n"; it.name = "F$n" } }
        many.fold(ShortcutHelper(app)) { helper, f -> helper.addShortcutFromFlag(f) }.setShortcuts()
        // Comparing sets ignores order; only the first max ids are published.
        assertEquals(many.take(max).map { it.id }.toSet(), manager.dynamicShortcuts.map { it.id }.toSet())
    }
}
