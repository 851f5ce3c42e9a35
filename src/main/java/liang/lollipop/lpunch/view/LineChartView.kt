package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import liang.lollipop.lpunch.drawable.LineChartDrawable

/**
 * Shows a LineChartDrawable over the view's content area; each put raises the lines again.
 */
class LineChartView : View {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private val lineChartDrawable = LineChartDrawable()

    /**
     * The drawable asks for a redraw from draw() while it has no lines, so it is only drawn once
     * it has some; otherwise the view would redraw on every frame.
     */
    private var hasLines = false

    init {
        lineChartDrawable.callback = this
    }

    fun setAnimatorDuration(duration: Long) {
        lineChartDrawable.animatorDuration = duration
    }

    fun putLines(list: List<LineChartDrawable.LineInfo>) {
        hasLines = list.isNotEmpty()
        lineChartDrawable.putInfos(list)
        lineChartDrawable.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        lineChartDrawable.setBounds(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (hasLines && !lineChartDrawable.bounds.isEmpty) {
            lineChartDrawable.draw(canvas)
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == lineChartDrawable || super.verifyDrawable(who)
    }

}
