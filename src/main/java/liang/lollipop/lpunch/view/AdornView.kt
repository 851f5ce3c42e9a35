package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import liang.lollipop.lpunch.drawable.AdornDrawable

/**
 * Shows a flag's colour through an AdornDrawable. Normally the drawable fills the view; in line
 * mode only a thin solid strip along the bottom is coloured, so dark text above it stays readable.
 */
class AdornView : View {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private val adornDrawable = AdornDrawable()

    private var isLineMode = false

    /**
     * Height of the strip in line mode, 4dp in pixels.
     */
    private val lineHeight = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 4F, resources.displayMetrics
    ).toInt()

    init {
        // The callback routes the drawable's invalidateSelf to this view.
        adornDrawable.callback = this
    }

    fun setColor(color: Int) {
        adornDrawable.setColor(color)
        invalidate()
    }

    fun getColor(): Int {
        return adornDrawable.getColor()
    }

    fun setLineMode(isLine: Boolean) {
        isLineMode = isLine
        // A strip that thin shows a gradient poorly, so line mode uses the plain colour.
        adornDrawable.isGradient = !isLine
        updateBounds()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBounds()
    }

    private fun updateBounds() {
        val left = paddingLeft
        val right = width - paddingRight
        val bottom = height - paddingBottom
        val top = if (isLineMode) {
            // The strip never reaches above the content area.
            max(paddingTop, bottom - lineHeight)
        } else {
            paddingTop
        }
        adornDrawable.setBounds(left, top, right, bottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        adornDrawable.draw(canvas)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == adornDrawable || super.verifyDrawable(who)
    }

}
