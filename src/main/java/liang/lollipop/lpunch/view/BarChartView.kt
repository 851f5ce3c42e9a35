package liang.lollipop.lpunch.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import liang.lollipop.lpunch.drawable.BarChartDrawable

/**
 * Shows a BarChartDrawable with 24dp bars 12dp apart. Each put regrows the bars.
 */
class BarChartView(context: Context, attrs: AttributeSet?) :
    DrawableView<BarChartDrawable>(context, attrs, BarChartDrawable()) {

    fun setAnimationDuration(duration: Long) {
        drawable.animatorDuration = duration
    }

    fun putBars(list: List<BarChartDrawable.BarInfo>) {
        // Both start at 0 in the drawable, which would draw nothing.
        drawable.barWidth = dp(24F)
        drawable.space = dp(12F)
        drawable.putBars(list)
        drawable.start()
    }

    private fun dp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }

}
