package liang.lollipop.lpunch.view

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import liang.lollipop.lpunch.utils.TintUtil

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val main = ColorStateList.valueOf(color)
            val second = ColorStateList.valueOf(secondColor)
            indeterminateTintList = main
            progressTintList = main
            progressBackgroundTintList = second
            secondaryProgressTintList = second
        } else {
            // Tint lists need API 21, so older devices only get the main colour as a filter.
            indeterminateDrawable?.let {
                TintUtil.tintDrawable(it).setColor(color).tint()
            }
            progressDrawable?.let {
                TintUtil.tintDrawable(it).setColor(color).tint()
            }
        }
    }

}
