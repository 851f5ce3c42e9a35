package liang.lollipop.lpunch.utils

import android.content.Intent
import android.graphics.Color
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.Screens
import liang.lollipop.lpunch.activity.QuickPunchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The colour of the quick punch card's name: zen gives T3 (line mode), otherwise white. */
    private fun stampNameColor() = Screens.start<QuickPunchActivity>(Intent("liang.lollipop.lpunch.PUNCH"))
            .get().findViewById<TextView>(R.id.nameView).currentTextColor

    @Test
    fun settingsKeepTheirValuesAndZenPicksTheStampStyle() {
        assertEquals(listOf(true, true, 0), listOf(app.isPure(), app.isZen(), app.getLastFeatureVersion()))
        assertEquals(ContextCompat.getColor(app, R.color.T3), stampNameColor())
        app.setPure(false)
        app.setZen(false)
        app.setLastFeatureVersion(3)
        assertEquals(listOf(false, false, 3), listOf(app.isPure(), app.isZen(), app.getLastFeatureVersion()))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(mapOf(Settings.PURE to false, Settings.ZEN to false, Settings.FEATURE_VERSION to 3), prefs.all)
        assertEquals(Color.WHITE, stampNameColor())
    }
}
