/*
 * Checks under Robolectric that the pure, zen and last feature version settings start as true,
 * true and 0, return what their setters stored, and end up as exactly three entries in the default
 * shared preferences.
 */
package liang.lollipop.lpunch.utils

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsKeepTheirValuesInTheDefaultPreferences() {
        assertEquals(listOf(true, true, 0), listOf(app.isPure(), app.isZen(), app.getLastFeatureVersion()))
        app.setPure(false)
        app.setZen(false)
        app.setLastFeatureVersion(3)
        assertEquals(listOf(false, false, 3), listOf(app.isPure(), app.isZen(), app.getLastFeatureVersion()))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // prefs.all must equal this map exactly, so any extra key written to the default
        // preferences also fails the test.
        assertEquals(mapOf(Settings.PURE to false, Settings.ZEN to false, Settings.FEATURE_VERSION to 3), prefs.all)
    }
}
