/*
 * Shows a horizontal row of equal-width circular swatches whose colors form a brightness ramp
 * built from one base color, and reports the color of the swatch that is tapped. Setting color or
 * colorSize runs onColorChange, which grows or shrinks the row of ColorView children to colorSize
 * and then gives each child a color from createColor. Each ColorView paints its color through a
 * private ColorDrawable sized to its padded area. Clicks go to the shared colorClickListener,
 * which the panel passes to existing children and to each new one.
 */
package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import kotlin.math.min

class ColorPanelView : LinearLayout {
    /**
     * Left, top, right and bottom padding for swatches; only addChild reads it, so a change
     * reaches only swatches added afterwards.
     */
    private val childPadding = intArrayOf(0,0,0,0)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int):
            super(context, attributeSet, defStyleAttr, defStyleRes)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int):
            this(context, attributeSet, defStyleAttr, 0)
    constructor(context: Context, attributeSet: AttributeSet?):this(context, attributeSet, 0)
    constructor(context: Context):this(context, null)

    init {
        orientation = HORIZONTAL
        // The same 8dp is used as padding inside each swatch and as the panel's own left and right
        // padding.
        val childMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8F, resources.displayMetrics
        ).toInt()
        setChildPadding(childMargin)
        setPadding(childMargin, 0, childMargin, 0)
    }

    fun interface OnColorClickListener{
        fun onColorClick(color: Int)
    }

    fun onColorClick(listener:(Int)->Unit) {
        // Goes through the colorClickListener setter so that swatches already present receive the
        // listener too.
        colorClickListener = OnColorClickListener(listener)
    }

    /**
     * 渐变跨度
     */
    var span = 64

    /**
     * 基础颜色
     */
    var color = Color.TRANSPARENT
        set(value) {
            field = value
            // Any assignment, even of the same value, resizes and recolors the children; span has
            // no setter, so a new span shows only after color or colorSize is set again.
            onColorChange()
        }

    /**
     * 颜色数量
     */
    var colorSize = 7
        set(value) {
            field = value
            onColorChange()
        }

    var colorClickListener:OnColorClickListener? = null
        set(value) {
            field = value
            // Children added later get the listener in addChild, so existing and future swatches
            // stay in step.
            val size = childCount
            for (index in 0 until size) {
                val child = getChildAt(index)
                if (child is ColorView) {
                    child.colorClickListener = value
                }
            }
        }

    /**
     * One value sets all four sides; two or three values set horizontal then vertical, and a third
     * is ignored; four or more set left, top, right and bottom, and extras are ignored; no
     * arguments leaves the padding unchanged.
     */
    fun setChildPadding(vararg paddings:Int) {
        if (paddings.isEmpty()) {
            return
        }
        if (paddings.size == 1) {
            val v = paddings[0]
            childPadding[0] = v
            childPadding[1] = v
            childPadding[2] = v
            childPadding[3] = v
            return
        }
        if (paddings.size < 4) {
            val h = paddings[0]
            val v = paddings[1]
            childPadding[0] = h
            childPadding[1] = v
            childPadding[2] = h
            childPadding[3] = v
            return
        }
        childPadding[0] = paddings[0]
        childPadding[1] = paddings[1]
        childPadding[2] = paddings[2]
        childPadding[3] = paddings[3]
    }

    /**
     * Paints one filled circle in the current color, and invalidates itself on each color change
     * so the hosting view redraws.
     */
    private class ColorDrawable : Drawable() {

        private val paint = Paint().apply {
            isAntiAlias = true
            isDither = true
        }

        var color:Int = Color.BLACK
            set(value) {
                field = value
                paint.color = value
                invalidateSelf()
            }

        override fun draw(canvas: Canvas) {
            // The radius is half the shorter side, so the circle fits inside the bounds; for
            // example, 40x60 bounds give radius 20.
            val radius = 0.5F * min(bounds.width(), bounds.height()).toFloat()
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius,
                paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int {
            // Reported as translucent because the corners outside the circle stay unpainted.
            return PixelFormat.TRANSLUCENT
        }

    }

    private fun onColorChange() {
        // New swatches are appended at the end, while surplus ones are removed from the front
        // until the count equals colorSize.
        while (childCount < colorSize) {
            addChild()
        }
        while (childCount > 0 && childCount > colorSize) {
            removeViewAt(0)
        }
        val colors = createColor()
        val size = childCount
        for (index in 0 until size) {
            val child = getChildAt(index)
            // The index counts every child, so each color matches the child at the same position.
            if (child is ColorView) {
                child.color = colors[index]
            }
        }
    }

    private fun addChild() {
        val layoutParams = generateDefaultLayoutParams()
        layoutParams.weight = 1F
        val child = ColorView(context)
        child.colorClickListener = colorClickListener
        child.setPadding(
            childPadding[0],
            childPadding[1],
            childPadding[2],
            childPadding[3]
        )
        addView(child, layoutParams)
    }

    private fun createColor(): IntArray {
        // A transparent base gives all swatches transparent, with no ramp.
        if (color == Color.TRANSPARENT) {
            return IntArray(colorSize) { Color.TRANSPARENT }
        }
        // With fewer than two swatches there is no step to spread, so each swatch gets the base
        // color unchanged.
        if (colorSize < 2) {
            return IntArray(colorSize) { color }
        }
        // Integer division: span 64 and 7 swatches give step 128/6 = 21; a red channel of 100
        // starts at 79 and runs 79, 100, 121 up to 205, with each channel clamped to 0..255.
        val step = span * 2 / (colorSize - 1)
        val startR = limit(Color.red(color) - step)
        val startG = limit(Color.green(color) - step)
        val startB = limit(Color.blue(color) - step)
        val array = IntArray(colorSize)
        for (index in array.indices) {
            array[index] = Color.rgb(
                limit(startR + step * index),
                limit(startG + step * index),
                limit(startB + step * index)
            )
        }
        return array
    }

    /**
     * Keeps a channel inside 0..255 so that Color.rgb receives valid components.
     */
    private fun limit(value: Int):Int {
        if (value < 0) {
            return 0
        }
        if (value > 255) {
            return 255
        }
        return value
    }

    private class ColorView : View, OnClickListener {
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
            // Sets the view as the drawable's callback, so invalidateSelf from a color change
            // reaches invalidateDrawable below.
            colorDrawable.callback = this
            setOnClickListener(this)
        }
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): this(context, attrs, defStyleAttr, 0)
        constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
        constructor(context: Context): this(context, null)

        var colorClickListener:OnColorClickListener? = null

        private val colorDrawable = ColorDrawable()

        override fun setAlpha(alpha: Float) {
            super.setAlpha(alpha)
            // The view's alpha runs from 0 to 1, and the drawable's from 0 to 255; for example,
            // 0.5 becomes 127.
            colorDrawable.alpha = (alpha * 255.0F).toInt()
        }

        override fun invalidateDrawable(drawable: Drawable) {
            super.invalidateDrawable(drawable)
            if (drawable == colorDrawable) {
                invalidate()
                invalidateOutline()
            }
        }

        var color:Int
            get() = colorDrawable.color
            set(value) {
                colorDrawable.color = value
            }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val l = paddingLeft
            val t = paddingTop
            val r = width - paddingRight
            val b = height - paddingBottom
            // The circle is drawn inside the padding, so padding is the gap between neighbouring
            // swatches.
            colorDrawable.setBounds(l, t, r, b)
        }

        override fun onDraw(canvas: Canvas?) {
            super.onDraw(canvas)
            canvas?.apply {
                colorDrawable.draw(canvas)
            }
        }

        override fun onClick(v: View?) {
            // Reports the color currently held by the drawable.
            colorClickListener?.onColorClick(color)
        }

    }

}
