/*
 * Turns a list of CountInfo into TextViews stacked top to bottom, each led by a 12dp square of the
 * item's colour set as its start compound drawable. No state is kept beside the child views, so
 * each setData call rebuilds the whole legend from its list.
 */
package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import liang.lollipop.lpunch.data.CountInfo

/**
 * A vertical list with one line per item: a square of the item's colour, its name and its count.
 */
class SnailsLegendView : LinearLayout {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    init {
        // LinearLayout lays children out side by side unless told otherwise, which would put all
        // the lines in one row.
        orientation = VERTICAL
    }

    /**
     * Replaces every line with the given items, in list order.
     */
    fun setData(list: List<CountInfo>) {
        // Without this, a second call would add its lines below the first call's lines.
        removeAllViews()
        val squareSize = dp(12F)
        val space = dp(8F)
        for (info in list) {
            val square = GradientDrawable()
            square.setColor(info.color)
            // A bare GradientDrawable has no intrinsic size, so the WithIntrinsicBounds call below
            // would give the square no area without this.
            square.setSize(squareSize, squareSize)
            val textView = TextView(context)
            // Two spaces part the name from the count, so "Run" with 12 shows as "Run  12".
            textView.text = "${info.name}  ${info.count}"
            textView.setTextColor(Color.WHITE)
            textView.compoundDrawablePadding = space
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(square, null, null, null)
            // Half the gap goes above and half below, so two neighbouring lines end up 8dp apart
            // in total.
            textView.setPadding(0, space / 2, 0, space / 2)
            addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * The pixel value is truncated; at a density of 2.75, 12dp gives 33 px and 8dp gives 22 px.
     */
    private fun dp(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics
        ).toInt()
    }

}
