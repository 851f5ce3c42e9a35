package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import liang.lollipop.lpunch.drawable.LineChartDrawable

/**
 * Shows a LineChartDrawable; each put raises the lines again.
 */
class LineChartView(context: Context, attrs: AttributeSet?) :
    DrawableView<LineChartDrawable>(context, attrs, LineChartDrawable()) {

    /**
     * The drawable asks for a redraw from draw() while it has no lines, so it is only drawn once
     * it has some; otherwise the view would redraw on every frame.
     */
    private var hasLines = false

    fun setAnimatorDuration(duration: Long) {
        drawable.animatorDuration = duration
    }

    fun putLines(list: List<LineChartDrawable.LineInfo>) {
        hasLines = list.isNotEmpty()
        drawable.putInfos(list)
        drawable.start()
    }

    override fun onDraw(canvas: Canvas) {
        if (hasLines && !drawable.bounds.isEmpty) {
            super.onDraw(canvas)
        }
    }

}
