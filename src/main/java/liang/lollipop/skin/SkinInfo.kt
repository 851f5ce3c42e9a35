/*
 * Holds a skin's fixed colors and named maps of colors, resources and strings, with copy-style
 * assignment. hashCode adds the five color fields and the three map hashes, and equals compares
 * only those hash codes. copy overwrites every field from another skin, and parseColor sets the
 * primary color and derives its dark and light variants from it.
 */
package liang.lollipop.skin

import android.graphics.Color

open class SkinInfo {

    var background: Int = 0

    var colorAccent: Int = 0

    var colorPrimary: Int = 0
    var colorPrimaryDark: Int = 0
    var colorPrimaryLight: Int = 0

    val colors = HashMap<String, Int>()
    val resources = HashMap<String, Int>()
    val strings = HashMap<String, String>()

    override fun hashCode(): Int {
        return  colorAccent + colorPrimary + colorPrimaryDark + colorPrimaryLight +
                background + colors.hashCode() + resources.hashCode() +
                strings.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        return hashCode() == other.hashCode()
    }

    /**
     * Each map is cleared before putAll, so keys missing from the source do not survive. It is
     * open so subclasses can copy their extra fields too.
     */
    open fun copy(skin: SkinInfo) {
        this.colorAccent = skin.colorAccent
        this.colorPrimary = skin.colorPrimary
        this.colorPrimaryDark = skin.colorPrimaryDark
        this.colorPrimaryLight = skin.colorPrimaryLight
        this.background = skin.background
        this.colors.clear()
        this.colors.putAll(skin.colors)
        this.resources.clear()
        this.resources.putAll(skin.resources)
        this.strings.clear()
        this.strings.putAll(skin.strings)
    }

    /**
     * Color.rgb yields opaque colors, so the derived dark and light colors lose any alpha in the
     * input.
     */
    fun parseColor(color: Int) {
        colorPrimary = color
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // For rgb(250, 100, 10), dark becomes rgb(220, 70, 0) and light becomes rgb(255, 130, 40).
        // Each channel is clamped to 0..255.
        colorPrimaryDark = Color.rgb(limitColor(r - 30),
                limitColor(g - 30),
                limitColor(b - 30))
        colorPrimaryLight = Color.rgb(limitColor(r + 30),
                limitColor(g + 30),
                limitColor(b + 30))
    }

    private fun limitColor(color: Int): Int {
        return if (color > 255) 255 else if (color < 0) 0 else color
    }

    /**
     * Only positive values count as true; zero and negatives are false.
     */
    protected fun Int.toBoolean() : Boolean {
        return this > 0
    }

    protected fun Boolean.toInt() : Int {
        return if (this) 1 else 0
    }

}
