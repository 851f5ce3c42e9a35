/*
 * Holds the preference key names and applies the zen setting to a row's styling: in zen mode the
 * adorn view draws lines and the name uses the T3 color, otherwise the name is white.
 */
package liang.lollipop.lpunch.utils

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.core.content.ContextCompat
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.view.AdornView

object Settings {

    /**
     * 是否使用纯净模式
     * Whether to use the pure mode
     */
    const val PURE = "PURE"

    /**
     * 是否使用极简模式
     * Whether to use simple mode
     */
    const val ZEN = "ZEN"

    /**
     * 功能版本号，用于处理功能迭代
     */
    const val FEATURE_VERSION = "FEATURE_VERSION2"

    fun bindHolderStyle(adornView: AdornView, nameView: TextView) {
        val context = adornView.context
        // isZen defaults to true, so line mode is used when no preference is stored.
        val isLine = context.isZen()
        adornView.setLineMode(isLine)
        if (isLine) {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.T3))
        } else {
            nameView.setTextColor(Color.WHITE)
        }
    }

}
