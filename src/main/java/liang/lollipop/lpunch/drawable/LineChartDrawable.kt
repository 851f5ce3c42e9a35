/*
 * Draws a filled area chart with one smooth curve per LineInfo, each filled with a vertical
 * gradient from its colour at the top to the same colour fully transparent at the bottom. Adding
 * or replacing lines goes through callRedraw, which pairs each LineInfo with a LineDrawInfo
 * holding its shader and path at the same index. A bounds change throws those pairs away and
 * builds them again, because the gradients are fixed to the old bounds. While the animator runs,
 * it sets a cap that limits how high every value can be drawn, and each tick rebuilds all paths.
 */
package liang.lollipop.lpunch.drawable

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.max
import kotlin.math.min

class LineChartDrawable: Drawable(), Animatable, ValueAnimator.AnimatorUpdateListener {

    private val paint = Paint()
    private val animator = ValueAnimator.ofFloat(0f, 1f).also {
        it.addUpdateListener(this)
        it.interpolator = AccelerateDecelerateInterpolator()
    }
    /**
     * Starts at 1 so values are drawn uncapped until an animation runs; min(value,
     * animationProgress) in buildPath makes the curves rise with the animator.
     */
    private var animationProgress: Float = 1f

    /**
     * The animator only gets this value when it is assigned; the initial 300 is never passed to
     * it.
     */
    var animatorDuration: Long = 300L
        set(value) {
            field = value
            animator.duration = value
        }

    init {
        // init paint
        paint.isAntiAlias = true
        paint.isDither = true
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeCap = Paint.Cap.ROUND
    }

    private val lineInfoList = ArrayList<LineInfo>()
    /**
     * Point count of the longest line, which sets the horizontal step for every line.
     */
    private var pointSize = 0
    private val lineShaderList = ArrayList<LineDrawInfo>()

    /**
     * Keeps the bottom part of the height always filled: with a height of 100, valueRange is 80,
     * so a value of 0 sits at top+80 and a value of 0.5 at top+40.
     */
    private var minValue: Float = 0.2f

    private fun callRedraw() {
        // Without lines or bounds, shaders and paths cannot be built yet; onBoundsChange calls
        // this again once the size is known.
        if (lineInfoList.isEmpty() || bounds.isEmpty) {
            invalidateSelf()
            return
        }
        // Only lines added beyond the existing entries get a shader; existing ones keep theirs, but
        // their paths are rebuilt, as a longer new line changes the step width.
        if (lineInfoList.size != lineShaderList.size) {
            // 数量变更了，重新创建对象
            var index = lineShaderList.size
            val endIndex = lineInfoList.size - 1
            // 点的数量变更，需要重新计算
            pointSize = lineInfoList.maxOf { it.progress.size }
            for (i in 0 until index) {
                buildPath(i)
            }
            while (index <= endIndex) {
                lineShaderList.add(
                    LineDrawInfo(
                        getShader(lineInfoList[index].color),
                        Path()
                    )
                )
                buildPath(index)
                index++
            }
        }
        invalidateSelf()
    }

    private fun getShader(color: Int): Shader {
        // Top to bottom in the current bounds; masking with 0xFFFFFF clears the alpha byte, so the
        // fill fades to transparent at the bottom.
        return LinearGradient(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.left.toFloat(), bounds.bottom.toFloat(),
            color,
            color and 0xFFFFFF,
            Shader.TileMode.CLAMP
        )
    }

    private fun buildPath(index: Int) {
        val info = lineShaderList[index]
        val path = info.path
        path.reset()
        val progress = lineInfoList[index].progress
        // Steps are spread so the longest line spans the full width. One point leaves no gap to
        // divide by, so it takes the whole width as its step.
        val itemWidth = bounds.width() * 1f / max(pointSize - 1, 1)
        var drawX = bounds.left.toFloat()
        val valueRange = bounds.height() * (1 - minValue)
        val base = bounds.top
        // 从起点开始绘制
        path.moveTo(drawX, bounds.bottom.toFloat())
        val length = progress.size
        for (i in 0 until length) {
            val drawY = base + valueRange * (1 - min(progress[i], animationProgress))
            if (i < 1) {
                // 作为第一个节点
                path.lineTo(drawX, drawY)
            } else {
                // 不是第一个节点
                val lastDrawY = base + valueRange * (1 - min(progress[i - 1], animationProgress))
                // Control points sit a third of a step from each end at the height of that end, so
                // every point has a flat tangent; with a step of 90 from x 0 to 90, the controls
                // are at x 30 and x 60.
                val thirdWidth = itemWidth / 3
                val preDrawX = drawX - itemWidth + thirdWidth
                val preDrawY = lastDrawY
                val nextDrawX = drawX - thirdWidth
                val nextDrawY = drawY
                path.cubicTo(
                    preDrawX,
                    preDrawY,
                    nextDrawX,
                    nextDrawY,
                    drawX,
                    drawY
                )
            }
            drawX += itemWidth
        }
        // 补充底部的一个节点
        path.lineTo(drawX - itemWidth, bounds.bottom.toFloat())
        // 补充为关闭的path
        path.close()
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        // Emptying the list makes the sizes differ, so callRedraw creates every gradient again for
        // the new bounds.
        lineShaderList.clear()
        callRedraw()
    }

    override fun draw(canvas: Canvas) {
        if (lineInfoList.isEmpty() || bounds.isEmpty) {
            invalidateSelf()
            return
        }
        lineShaderList.forEach {
            // One paint is shared, so each path gets its own shader, and later lines are painted
            // over earlier ones.
            paint.shader = it.shader
            canvas.drawPath(it.path, paint)
        }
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

    override fun isRunning(): Boolean {
        return animator.isRunning
    }

    override fun start() {
        animator.start()
    }

    override fun stop() {
        // end() jumps the animator to 1, and its update listener then rebuilds the paths at full
        // height.
        animator.end()
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // Updates from any other animator are ignored.
        if (animation != animator) {
            return
        }
        animationProgress = animator.animatedValue as Float
        onValueChange()
    }

    fun addInfo(info: LineInfo) {
        lineInfoList.add(info)
        callRedraw()
    }

    fun putInfos(list: List<LineInfo>) {
        // Clearing first drops every old shader, so callRedraw builds one for each new line.
        clear()
        lineInfoList.addAll(list)
        callRedraw()
    }

    fun clear() {
        lineInfoList.clear()
        lineShaderList.clear()
        callRedraw()
    }

    /**
     * For progress arrays changed in place: the longest length is counted again and the existing
     * paths are rebuilt.
     */
    fun notifyDataSetChange() {
        pointSize = lineInfoList.maxOfOrNull { it.progress.size } ?: 0
        onValueChange()
    }

    private fun onValueChange() {
        if (lineInfoList.isEmpty()) {
            return
        }
        // Sizes only match after callRedraw has run with non-empty bounds.
        if (lineShaderList.size != lineInfoList.size) {
            // 如果数量对不上，说明Shader和Path还没有准备好
            return
        }
        for (index in lineInfoList.indices) {
            buildPath(index)
        }
        invalidateSelf()
    }

    /**
     * Overriding equals and hashCode makes two LineInfo values compare by array contents, not by
     * array identity.
     */
    data class LineInfo(val progress: FloatArray, val color: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (javaClass != other?.javaClass) {
                return false
            }
            other as LineInfo
            if (!progress.contentEquals(other.progress)) {
                return false
            }
            return color == other.color
        }

        override fun hashCode(): Int {
            return progress.contentHashCode() * 31 + color
        }
    }

    private data class LineDrawInfo(val shader: Shader, val path: Path)

}
