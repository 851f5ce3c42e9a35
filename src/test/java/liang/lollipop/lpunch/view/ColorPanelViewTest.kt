/*
 * Builds a ColorPanelView around one base colour and clicks every swatch it creates. It then
 * checks that the reported colours are distinct, include the base colour, and rise in each channel
 * while staying within twice span of the base.
 */
package liang.lollipop.lpunch.view

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorPanelViewTest {

    @Test
    fun swatchesSpreadAroundTheColourAndReportTheTappedOne() {
        val base = Color.rgb(100, 150, 200)
        val panel = ColorPanelView(RuntimeEnvironment.getApplication())
        panel.color = base
        panel.colorSize = 4
        val tapped = ArrayList<Int>()
        panel.onColorClick { tapped += it }
        // The listener is registered while colorSize is 4, so the swatches rebuilt for size 5 must
        // still report to it.
        panel.colorSize = 5
        assertEquals(5, panel.childCount)
        for (i in 0 until panel.childCount) {
            val swatch = panel.getChildAt(i)
            swatch.performClick()
            // The swatch's getColor is called through reflection. Each click must report that
            // swatch's own colour, in child order, so tapped[i] matches child i.
            assertEquals(swatch.javaClass.getMethod("getColor").apply { isAccessible = true }.invoke(swatch), tapped[i])
        }
        assertEquals(5, tapped.toSet().size)
        assertTrue(base in tapped)
        for (channel in listOf(Color::red, Color::green, Color::blue)) {
            val values = tapped.map { channel(it) }
            assertEquals(values.sorted(), values)
            // The base value must lie strictly between the first and last swatch in every channel.
            assertTrue(values.first() < channel(base) && channel(base) < values.last())
            assertTrue(values.all { kotlin.math.abs(it - channel(base)) <= panel.span * 2 })
        }
    }
}
