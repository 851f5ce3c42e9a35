package liang.lollipop.lpunch.utils

import android.graphics.Color

/**
 * Turns a text into an opaque colour. The same text always gives the same colour, and the hue comes
 * from the text's hash, so different texts mostly get different hues. Saturation and value are
 * fixed low enough that white text on the colour stays readable.
 */
object StringToColorUtil {

    private const val SATURATION = 0.7F
    private const val VALUE = 0.56F

    fun format(text: String): Int {
        // The bits of the hash are mixed first, so texts that differ in one letter, such as
        // "03-14" and "03-15", still land far apart on the colour wheel.
        var hash = text.hashCode()
        hash = hash xor (hash ushr 16)
        hash *= 0x45D9F3B
        hash = hash xor (hash ushr 16)
        val hue = hash.mod(360).toFloat()
        return Color.HSVToColor(floatArrayOf(hue, SATURATION, VALUE))
    }

}
