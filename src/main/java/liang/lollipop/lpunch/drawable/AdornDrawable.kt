/*
 * Fills its bounds with colours derived from one input colour. By default this is a diagonal
 * gradient from bottom-left to top-right, passing through a darkened opaque variant, the input
 * colour itself, and a faint variant with alpha 0x40. With isGradient false it fills with the
 * plain input colour. setColor, bounds changes and isGradient all rebuild the paint through
 * redraw. redraw does nothing while the bounds are empty, so a colour set before layout takes
 * effect on the first onBoundsChange.
 */
package liang.lollipop.lpunch.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class AdornDrawable : Drawable() {

    private val paint = Paint().apply {
        isAntiAlias = true
        isDither = true
    }

    private var adornColor: Int = Color.BLUE
    private var endColor: Int = Color.GRAY
    private var startColor: Int = Color.GRAY

    /**
     * Factor applied to each RGB channel for the start colour: 200 becomes 160.
     */
    private val darkWeight = 0.8

    fun setColor(color: Int) {
        adornColor = color
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        endColor = Color.argb(0x40, r, g, b)
        // Only RGB is read from the input, so both derived colours get fixed alphas whatever the
        // input's alpha is.
        startColor = Color.argb(0xFF, dark(r), dark(g), dark(b))
        redraw()
    }

    private fun dark(value: Int): Int {
        val valueColor = (darkWeight * value).toInt()
        // Keeps the scaled channel inside the 0..255 range that Color.argb accepts.
        if (valueColor < 0) {
            return 0
        }
        if (valueColor > 255) {
            return 255
        }
        return valueColor
    }

    fun getColor(): Int {
        return adornColor
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        redraw()
    }

    private fun redraw() {
        // A gradient needs real coordinates, so nothing is rebuilt until the bounds have size.
        if (bounds.width() < 1 || bounds.height() < 1) {
            return
        }
        if (isGradient) {
            // The shader is created again from the current bounds on every redraw, so it always
            // spans the whole rectangle.
            val shader = LinearGradient(
                bounds.left.toFloat(), bounds.bottom.toFloat(),
                bounds.right.toFloat(), bounds.top.toFloat(),
                intArrayOf(startColor, adornColor, endColor),
                null, Shader.TileMode.CLAMP
            )
            paint.shader = shader
        } else {
            // A gradient built earlier would otherwise cover the plain colour.
            paint.shader = null
            paint.color = getColor()
        }
        invalidateSelf()
    }

    /**
     * The setter rebuilds the paint at once, so toggling this switches between gradient and plain
     * fill immediately.
     */
    var isGradient: Boolean = true
        set(value) {
            field = value
            redraw()
        }

}
