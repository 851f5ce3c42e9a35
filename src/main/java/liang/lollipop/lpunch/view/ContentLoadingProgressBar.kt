package liang.lollipop.lpunch.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

/**
 * The AndroidX progress bar that delays show() and hide(), with its colours set from the skin.
 */
class ContentLoadingProgressBar : androidx.core.widget.ContentLoadingProgressBar {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * color tints the moving part and secondColor the track behind it.
     */
    fun putColor(color: Int, secondColor: Int) {
        val main = ColorStateList.valueOf(color)
        val second = ColorStateList.valueOf(secondColor)
        indeterminateTintList = main
        progressTintList = main
        progressBackgroundTintList = second
        secondaryProgressTintList = second
    }

}
