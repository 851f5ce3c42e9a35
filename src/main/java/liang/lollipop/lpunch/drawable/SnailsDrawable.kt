/*
 * Draws a filled disc with concentric ring arcs, one per Snails entry, from the outer edge inward,
 * each sweeping clockwise from the top. onLayoutChange turns the bounds, entry count and the three
 * weight settings into a cached radius, stroke width and ring count. draw reuses those cached
 * values and does no layout math of its own. A 0-to-1 ValueAnimator caps every arc's sweep, so
 * start() grows all arcs together. findPosition maps a point back to an index by its distance from
 * the centre.
 */
package liang.lollipop.lpunch.drawable

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.min
import kotlin.math.sqrt

class SnailsDrawable: Drawable(), Animatable, ValueAnimator.AnimatorUpdateListener {

    /**
     * progress is the fraction of a full turn the arc sweeps, and color is its stroke colour.
     */
    data class Snails(
        var progress: Float,
        var color: Int
    )

    private val snailsList = ArrayList<Snails>()

    private val paint :Paint

    /**
     * Defaults to 0, which is fully transparent, so no disc shows until a colour is set.
     */
    var backgroundColor = 0
        set(value) {
            field = value
            invalidateSelf()
        }

    var isShowTrack = true
        set(value) {
            field = value
            invalidateSelf()
        }

    /**
     * Fraction of the radius that caps one ring's stroke width.
     */
    var maxWidthWeight = 0.3f
        set(value) {
            field = value
            onLayoutChange()
        }

    /**
     * Fraction of the radius used as the smallest stroke width. When an even split would be
     * thinner, fewer rings are drawn instead.
     */
    var minWidthWeight = 0.035f
        set(value) {
            field = value
            onLayoutChange()
        }

    /**
     * Fraction of the radius, measured inward from the edge, that the rings share.
     */
    var drawingRange = 0.7f
        set(value) {
            field = value
            onLayoutChange()
        }

    var animatorDuration = 300L
        set(value) {
            field = value
            animator.duration = value
        }

    /**
     * Starts at 1 so arcs show their full progress before any animation has run.
     */
    private var animationProgress = 1f

    init {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
    }

    private val animator :ValueAnimator

    init {
        animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener(this)
        animator.interpolator = AccelerateDecelerateInterpolator()
    }

    private var radius = 0f

    private var drawingSize = 0

    private var arcWidth = 0f

    /**
     * Example: bounds of 200x100 give radius 50 and drawWidth 35, with max 15 and min 1.75. Five
     * entries split to 7 each. One entry gives 35, capped to 15. Forty entries give 0.875, below
     * the minimum, so drawingSize becomes floor(35/1.75) = 20 rings of width 1.75.
     */
    private fun onLayoutChange() {
        // The cached sizes are left as they were; draw returns early on this same condition.
        if (bounds.isEmpty || snailsList.isEmpty()) {
            invalidateSelf()
            return
        }
        radius = 0.5f * min(bounds.width(), bounds.height())
        val drawWidth = radius * drawingRange
        // 这是单个条的最大宽度
        val maxWidth = radius * maxWidthWeight
        // 这是单个条的最小宽度
        val minWidth = radius * minWidthWeight
        // 理论绘制范围的条目个数
        drawingSize = snailsList.size
        // 单个条的绘制理论长度
        arcWidth = drawWidth / drawingSize
        if (arcWidth > maxWidth) {
            arcWidth = maxWidth
        }
        if (arcWidth < minWidth) {
            drawingSize = (drawWidth / minWidth).toInt()
            // 用最小尺寸去计算
            arcWidth = minWidth
        }
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        onLayoutChange()
    }

    fun putAllSnails(snails: List<Snails>) {
        snailsList.clear()
        snailsList.addAll(snails)
        onLayoutChange()
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty || snailsList.isEmpty()) {
            return
        }
        // 首先提取中心点
        val centerX = bounds.centerX() * 1.0f
        val centerY = bounds.centerY() * 1.0f
        val r = radius
        // 填充颜色
        paint.style = Paint.Style.FILL
        paint.color = backgroundColor
        canvas.drawCircle(centerX, centerY, r, paint)
        // 绘图半径
        var rLength = r - (arcWidth * 0.5f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = arcWidth
        val drawBounds = RectF()
        // After a layout with non-empty bounds and entries, drawingSize is at most the entry
        // count, so any surplus entries are simply not drawn.
        for (i in 0 until drawingSize) {
            getArcBound(rLength, drawBounds)
            val snails = snailsList[i]
            // 画轨道
            if (isShowTrack) {
                paint.color = halfColor(snails.color)
                canvas.drawCircle(centerX, centerY, rLength, paint)
            }
            // 画进度条
            paint.color = snails.color
            // The sweep is the smaller of the animation and the entry's progress. For example,
            // progress 0.5 at animation 0.3 sweeps 108 degrees from 12 o'clock.
            canvas.drawArc(drawBounds, -90f, 360 * min(animationProgress, snails.progress), false, paint)
            rLength -= arcWidth
        }
    }

    private fun getArcBound(r: Float, ovalBounds: RectF) {
        ovalBounds.set(
            bounds.exactCenterX() - r, bounds.exactCenterY() - r,
            bounds.exactCenterX() + r, bounds.exactCenterY() + r
        )
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun isRunning(): Boolean {
        return animator.isRunning
    }

    /**
     * Cancelling first makes a call while running restart from 0 rather than being ignored.
     */
    override fun start() {
        animator.cancel()
        animator.start()
    }

    override fun stop() {
        // end() jumps to the final value 1, so the arcs settle at their full progress.
        animator.end()
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        if (animation == animator) {
            animationProgress = animator.animatedValue as Float
            invalidateSelf()
        }
    }

    /**
     * Returns -1 outside the disc or inside the inner edge of the drawing range. Otherwise it
     * counts whole stroke widths outward from that inner edge. Example: radius 50, drawingRange
     * 0.7 and arcWidth 7 give an inner edge of 15, so distance 30 gives (30-15)/7 = 2. The result
     * is checked against the entry count, not drawingSize.
     */
    fun findPosition(x: Float, y: Float): Int {
        // 首先提取中心点
        val centerX = bounds.centerX() * 1.0f
        val centerY = bounds.centerY() * 1.0f
        // 获取到两点间的距离
        val d = sqrt(1.0 * (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y))
        if (d > radius) {
            return -1
        }
        // 计算内环的距离
        val valueR = radius * (1 - drawingRange)
        // 获取这个距离下来后的值
        val value = d - valueR
        if (value < 0) {
            return -1
        }
        val p = (value / arcWidth).toInt()
        if (p in 0 until snailsList.size) {
            // 如果在范围内，那么就返回这个点
            return p
        }
        return -1
    }

    private fun logD(value: String) {
        Log.d("Lollipop", "SnailsDrawable: $value")
    }

    /**
     * For example, an opaque alpha of 0xFF becomes 0x3F, about a quarter, while the RGB bits are
     * kept.
     */
    private fun halfColor(color: Int): Int {
        // keeps the top 6 bits of the alpha channel, shifted down by two bits
        return (color and 0x00FFFFFF) or (color ushr 26 shl 24)
    }
}
