package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import liang.lollipop.lpunch.drawable.BarChartDrawable

/**
 * Shows a BarChartDrawable over the view's content area, with 24dp bars 12dp apart. Each put
 * regrows the bars.
 */
class BarChartView : View {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private val barChartDrawable = BarChartDrawable()

    init {
        barChartDrawable.callback = this
    }

    fun setAnimationDuration(duration: Long) {
        barChartDrawable.animatorDuration = duration
    }

    fun putBars(list: List<BarChartDrawable.BarInfo>) {
        // Both start at 0 in the drawable, which would draw nothing.
        barChartDrawable.barWidth = dp(24F)
        barChartDrawable.space = dp(12F)
        barChartDrawable.putBars(list)
        barChartDrawable.start()
    }

    private fun dp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        barChartDrawable.setBounds(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        barChartDrawable.draw(canvas)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == barChartDrawable || super.verifyDrawable(who)
    }

}
