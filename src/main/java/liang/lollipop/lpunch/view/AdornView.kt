package liang.lollipop.lpunch.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import kotlin.math.max
import liang.lollipop.lpunch.drawable.AdornDrawable

/**
 * Shows a flag's colour through an AdornDrawable. Normally the drawable fills the view; in line
 * mode only a thin solid strip along the bottom is coloured, so dark text above it stays readable.
 */
class AdornView(context: Context, attrs: AttributeSet?) :
    DrawableView<AdornDrawable>(context, attrs, AdornDrawable()) {

    private var isLineMode = false

    /**
     * Height of the strip in line mode, 4dp in pixels.
     */
    private val lineHeight = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 4F, resources.displayMetrics
    ).toInt()

    fun setColor(color: Int) {
        drawable.setColor(color)
        invalidate()
    }

    fun getColor(): Int {
        return drawable.getColor()
    }

    fun setLineMode(isLine: Boolean) {
        isLineMode = isLine
        // A strip that thin shows a gradient poorly, so line mode uses the plain colour.
        drawable.isGradient = !isLine
        updateBounds()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBounds()
    }

    private fun updateBounds() {
        val bottom = height - paddingBottom
        val top = if (isLineMode) {
            // The strip never reaches above the content area.
            max(paddingTop, bottom - lineHeight)
        } else {
            paddingTop
        }
        drawable.setBounds(paddingLeft, top, width - paddingRight, bottom)
    }

}
