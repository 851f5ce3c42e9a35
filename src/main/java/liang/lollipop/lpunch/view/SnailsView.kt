package liang.lollipop.lpunch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import liang.lollipop.lpunch.drawable.SnailsDrawable

/**
 * Shows a SnailsDrawable over the view's content area; each put replays the sweep.
 */
class SnailsView : View {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private val snailsDrawable = SnailsDrawable()

    init {
        snailsDrawable.callback = this
    }

    fun setAnimationDuration(duration: Long) {
        snailsDrawable.animatorDuration = duration
    }

    fun putSnails(list: List<SnailsDrawable.Snails>) {
        snailsDrawable.putAllSnails(list)
        snailsDrawable.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        snailsDrawable.setBounds(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        snailsDrawable.draw(canvas)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == snailsDrawable || super.verifyDrawable(who)
    }

}
