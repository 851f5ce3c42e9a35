package liang.lollipop.lpunch.utils

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/**
 * Tints a drawable in place: TintUtil.tintDrawable(icon).setColor(color).tint().
 */
object TintUtil {

    fun tintDrawable(drawable: Drawable): Builder {
        return Builder(drawable)
    }

    class Builder(private val drawable: Drawable) {

        private var color = Color.WHITE

        fun setColor(color: Int): Builder {
            this.color = color
            return this
        }

        /**
         * mutate() keeps other users of the same resource from taking on the tint. It returns the
         * same drawable, so the caller does not need to set it again.
         */
        fun tint(): Drawable {
            val target = drawable.mutate()
            target.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            return target
        }

    }

}
