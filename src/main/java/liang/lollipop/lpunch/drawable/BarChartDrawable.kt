/*
 * Draws a left-to-right row of vertical bars. Each bar is a thick round-capped stroked line whose
 * height is its progress fraction of the bounds. Each bar has a top-to-bottom gradient from a
 * faded version of its colour to the full colour, and its count is drawn centred at its foot.
 * putBars replaces the data. callRedraw lazily adds one shader per bar, matched by index, while
 * putBars and onBoundsChange clear the shaders so they get rebuilt against the current bounds.
 * start() replays a 0-to-1 animation, and each bar is drawn at min(animation, own progress), so
 * all bars rise together and each stops at its own height.
 */
package liang.lollipop.lpunch.drawable

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator

class BarChartDrawable : Drawable(), Animatable, ValueAnimator.AnimatorUpdateListener {

    /**
     * Used as the stroke width, as part of the horizontal step between bars, and as the basis for
     * text size.
     */
    var barWidth: Float = 0F
        set(value) {
            field = value
            callRedraw()
        }
    /**
     * Gap between bars. Bars are not scaled to the bounds: bar i is centred at left + barWidth/2 +
     * i * (barWidth + space).
     */
    var space: Float = 0F
        set(value) {
            field = value
            callRedraw()
        }

    private val paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        // Round caps stick out barWidth/2 beyond each end of the line, which is why draw insets
        // the top and bottom by that amount.
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    /**
     * 最大的字体比例
     */
    var maxFontWeight = 0.6F
        set(value) {
            field = value
            callRedraw()
        }

    var isDrawText = true
        set(value) {
            field = value
            callRedraw()
        }

    private fun callRedraw() {
        // Stroke width is refreshed here so that a barWidth change takes effect on the next draw.
        paint.strokeWidth = barWidth
        if (bounds.isEmpty || barList.isEmpty()) {
            invalidateSelf()
            return
        }
        // Only the missing trailing shaders are appended and existing ones are kept, so a shader
        // is rebuilt only after the list has been cleared.
        if (barList.size != barShaderList.size) {
            for (i in barShaderList.size until barList.size) {
                barShaderList.add(getShader(barList[i].color))
            }
        }
        invalidateSelf()
    }

    /**
     * 生成渐变色圆头柱状图的渐变样式
     * 生成一个上半部分为半透明的渐变样式
     */
    private fun getShader(color: Int): Shader {
        // The faded colour sits at the top of the bounds and the full colour at the bottom, so
        // taller bars show more of the faded part.
        val secondColor = halfColor(color)
        return LinearGradient(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.left.toFloat(), bounds.bottom.toFloat(),
            secondColor, color, Shader.TileMode.CLAMP
        )
    }

    private fun halfColor(color: Int): Int {
        // Keeps RGB and sets the alpha to the top six bits of the old alpha, which is a quarter of
        // it: alpha 0xFF becomes 0x3F.
        return (color and 0x00FFFFFF) or (color.ushr(26) shl 24)
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty || barList.isEmpty()) {
            return
        }
        var barMidX = barWidth / 2 + bounds.left
        val topY = bounds.top + barWidth / 2
        val barBottom = bounds.bottom - barWidth / 2
        // Usable height once both caps are removed. For top 0, bottom 200 and barWidth 20: topY is
        // 10, barBottom is 190 and the height is 180.
        val barHeightWeight = bounds.height() - barWidth
        for (i in 0 until barList.size) {
            val progress = barList[i].progress
            // With that example, progress 0.5 at animation 1 gives barTop = 0.5 * 180 + 10 = 100.
            // The min lets no bar rise past the current animation value.
            val barTop = (1 - Math.min(animationProgress, progress)) * barHeightWeight + topY
            paint.shader = barShaderList[i]
            canvas.drawLine(barMidX, barTop, barMidX, barBottom, paint)
            // The count is centred on the bottom end of the bar's line.
            drawText(canvas, i, barMidX, barBottom)
            barMidX += barWidth + space
        }
    }

    private fun drawText(canvas: Canvas, index: Int, x: Float, y: Float) {
        if (!isDrawText) {
            return
        }
        val info = barList[index]
        val countStr = info.count.toString()
        // Shrinks the text as digits are added: with barWidth 40, "123" gets 13.3, while "5" would
        // get 40 and is capped to 24.
        val fontWidth = barWidth / countStr.length
        val maxFontWidth = barWidth * maxFontWeight
        val fontSize = if (fontWidth > maxFontWidth) {
            maxFontWidth
        } else {
            fontWidth
        }
        textPaint.textSize = fontSize
        val fm = textPaint.fontMetrics
        val textHeight = fm.descent - fm.ascent
        // Places the baseline so the text's ascent-to-descent box is centred vertically on y.
        val textY = y - fm.descent + textHeight / 2
        canvas.drawText(countStr, x, textY, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        // Only the bar paint takes alpha and the colour filter; the count text keeps its own
        // paint.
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
        // Shaders span the old bounds, so drop them all and let callRedraw rebuild every bar's.
        barShaderList.clear()
        callRedraw()
    }

    private val barList = ArrayList<BarInfo>()
    private val barShaderList = ArrayList<Shader>()

    fun putBars(list: List<BarInfo>) {
        barList.clear()
        barList.addAll(list)
        barShaderList.clear()
        callRedraw()
    }

    /**
     * Starts at 1, so bars appear at full height until start() is called.
     */
    private var animationProgress = 1F
        set(value) {
            field = value
            invalidateSelf()
        }

    /**
     * 0F - 1F
     */
    private val animator = ValueAnimator.ofFloat(0F, 1F).apply {
        addUpdateListener(this@BarChartDrawable)
        interpolator = AccelerateDecelerateInterpolator()
    }

    var animatorDuration: Long = 300
        set(value) {
            field = value
            // The setter passes the value to the animator.
            animator.duration = value
        }

    override fun start() {
        // Cancelling first makes every start() replay from 0.
        animator.cancel()
        animator.start()
    }

    override fun stop() {
        // end() jumps to the final value 1, so the bars show their full heights at once.
        animator.end()
    }

    override fun isRunning(): Boolean {
        return false
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        if (animation == animator) {
            animationProgress = animator.animatedValue as Float
        }
    }

    fun getBarSize(): Int {
        return barList.size
    }

    /**
     * progress is the fraction of usable height, color seeds the bar's gradient, and count is the
     * number drawn at its foot.
     */
    data class BarInfo(
        var progress: Float,
        var color: Int,
        var count: Int = 0
    )

}
