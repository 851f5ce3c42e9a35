package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * Shows one drawable over the view's content area. The drawable's invalidateSelf redraws the
 * view, so its animations show.
 */
abstract class DrawableView<T : Drawable>(
    context: Context,
    attrs: AttributeSet?,
    protected val drawable: T
) : View(context, attrs) {

    init {
        drawable.callback = this
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        drawable.setBounds(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawable.draw(canvas)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == drawable || super.verifyDrawable(who)
    }

}
