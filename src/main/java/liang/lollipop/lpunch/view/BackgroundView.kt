package liang.lollipop.lpunch.view

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import liang.lollipop.lpunch.data.PunchSkin

/**
 * Fills the screen with a translucent skin colour that drifts back and forth between the skin's
 * light and dark primary colours while started. Every colour shown is reported to the listeners.
 */
class BackgroundView : View, ValueAnimator.AnimatorUpdateListener {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    companion object {
        /**
         * Alpha of every colour shown, so the colour stays translucent and a listener can still
         * add to the alpha without overflowing.
         */
        private const val COLOR_ALPHA = 0x80

        private const val DURATION = 6000L
    }

    private val evaluator = ArgbEvaluator()

    private var startColor = Color.TRANSPARENT
    private var endColor = Color.TRANSPARENT

    /**
     * 0 shows startColor and 1 shows endColor.
     */
    private var progress = 0F

    private var currentColor = Color.TRANSPARENT

    private val colorChangeListeners = ArrayList<(Int) -> Unit>()

    private val animator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = DURATION
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = LinearInterpolator()
        addUpdateListener(this@BackgroundView)
    }

    fun addColorChangeListener(listener: (Int) -> Unit) {
        colorChangeListeners.add(listener)
    }

    fun updateSkin(skin: PunchSkin) {
        startColor = translucent(skin.colorPrimaryLight)
        endColor = translucent(skin.colorPrimaryDark)
        onColorChange()
    }

    fun start() {
        if (!animator.isStarted) {
            animator.start()
        }
    }

    fun stop() {
        animator.cancel()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        progress = animation.animatedValue as Float
        onColorChange()
    }

    private fun onColorChange() {
        currentColor = evaluator.evaluate(progress, startColor, endColor) as Int
        invalidate()
        for (listener in colorChangeListeners) {
            listener(currentColor)
        }
    }

    private fun translucent(color: Int): Int {
        return (color and 0x00FFFFFF) or (COLOR_ALPHA shl 24)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(currentColor)
    }

}
