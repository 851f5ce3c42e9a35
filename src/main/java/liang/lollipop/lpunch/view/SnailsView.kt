/*
 * Keeps no state of its own: the duration and the snails go straight to the drawable, and start()
 * follows putAllSnails so the drawable animates the new list.
 */
package liang.lollipop.lpunch.view

import android.content.Context
import android.util.AttributeSet
import liang.lollipop.lpunch.drawable.SnailsDrawable

/**
 * Shows a SnailsDrawable; each put replays the sweep.
 */
class SnailsView(context: Context, attrs: AttributeSet?) :
    DrawableView<SnailsDrawable>(context, attrs, SnailsDrawable()) {

    fun setAnimationDuration(duration: Long) {
        drawable.animatorDuration = duration
    }

    fun putSnails(list: List<SnailsDrawable.Snails>) {
        drawable.putAllSnails(list)
        drawable.start()
    }

}
