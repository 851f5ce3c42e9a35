/*
 * Shows a message bar at the top of a root ViewGroup. The bar slides down from just above its own
 * height, stays for showLength milliseconds, then slides back up and is detached. The companion
 * factories pick the root: the activity content's first child (or the content itself when it has
 * no children), or the fragment's view. The bar is inflated once and reused. show attaches it if
 * needed, sets the text and posts showCallback, which animates it in and schedules hideCallback.
 * Insets move the guideline and set horizontal padding, never below the layout's own padding.
 */
package liang.lollipop.lpunch.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import liang.lollipop.lpunch.R
import kotlin.math.max

class HeadSnackbar private constructor(private val rootView: ViewGroup) {

    companion object {
        private const val TAG = "HeadSnackbar"

        const val LENGTH_LONG = 2600L
        const val LENGTH_SHORT = 1600L

        /**
         * Throws if the chosen view is not a ViewGroup, for example when the content holds a
         * single plain View.
         */
        fun forActivity(activity: Activity): HeadSnackbar {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            val rootView = if (content.childCount > 0) {
                content.getChildAt(0)
            } else {
                content
            }
            if (rootView !is ViewGroup) {
                throw RuntimeException("HeadSnackbar can`t found root view group")
            }
            return HeadSnackbar(rootView)
        }

        /**
         * fragment.view is null before the view is created or after it is destroyed, and null
         * fails the check below, so calling here then throws.
         */
        fun forFragment(fragment: Fragment): HeadSnackbar {
            val rootView = fragment.view
            if (rootView !is ViewGroup) {
                throw RuntimeException("HeadSnackbar can`t found root view group")
            }
            return HeadSnackbar(rootView)
        }
    }

    /**
     * The root is passed only so the layout params resolve; the view is not attached until show
     * adds it.
     */
    private val viewBody = LayoutInflater.from(rootView.context)
        .inflate(R.layout.head_toast, rootView, false)

    private val contextView = viewBody.findViewById<TextView>(R.id.contextView)
    private val guideline = viewBody.findViewById<Guideline>(R.id.statusBarGuideline)

    /**
     * The layout's own padding is the floor for the insets. With 16px layout padding, a left inset
     * of 0 keeps 16px and a left inset of 48 gives 48px.
     */
    private val minPaddingLeft = contextView.paddingLeft
    private val minPaddingRight = contextView.paddingRight

    /**
     * Read each time showCallback runs, so a change applies from the next show.
     */
    var showLength = LENGTH_LONG

    fun onStatusBarSizeChange(size: Int) {
        guideline.setGuidelineBegin(size)
    }

    fun onWindowInsetsChange(left: Int, right: Int) {
        val insetsLeft = max(left, minPaddingLeft)
        val insetsRight = max(right, minPaddingRight)
        contextView.setPadding(
            insetsLeft,
            contextView.paddingTop,
            insetsRight,
            contextView.paddingBottom
        )
    }

    fun onSkinChange(@ColorInt color: Int) {
        viewBody.setBackgroundColor(color)
    }

    @Suppress("DEPRECATION")
    fun bindSystemWindow() {
        rootView.fitsSystemWindows = true
        rootView.setOnApplyWindowInsetsListener { _, windowInsets ->
            onStatusBarSizeChange(windowInsets.systemWindowInsetTop)
            onWindowInsetsChange(
                windowInsets.systemWindowInsetLeft,
                windowInsets.systemWindowInsetRight
            )
            windowInsets.consumeStableInsets()
        }
    }

    fun show(message: CharSequence) {
        logD("call show()")
        // Ends a running hide first: its end removes the bar, which the check below adds back.
        viewBody.animate().cancel()
        // Adding a view that already has a parent throws, so the bar is added only while detached.
        if (viewBody.parent == null) {
            rootView.addView(viewBody, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        contextView.text = message
        // Clearing both callbacks makes a repeated show restart the timer, so an earlier pending
        // hide cannot cut the new message short.
        viewBody.removeCallbacks(hideCallback)
        viewBody.removeCallbacks(showCallback)
        // Posted so the bar has gone through layout and its height is known before the slide
        // starts.
        viewBody.post(showCallback)
    }

    private val hideCallback: Runnable = Runnable {
        logD("start hide")
        // Translating by minus the height moves the bar just out of view above the root.
        val height = viewBody.height
        viewBody.animate().cancel()
        viewBody.animate().translationY(-1f * height)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // The end callback also runs when the animation is cancelled, so this checks
                    // that the bar is still attached before removing it.
                    if (viewBody.parent != null) {
                        rootView.removeView(viewBody)
                    }
                }
            })
            .start()
    }

    private val showCallback: Runnable = Runnable {
        logD("start show")
        val height = viewBody.height
        // Starts fully hidden: a 120px bar begins at translationY -120 and slides to 0.
        viewBody.translationY = -1f * height
        viewBody.animate().cancel()
        viewBody.animate().translationY(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    viewBody.translationY = 0f
                }
            })
            .start()
        // The timer starts with the slide-in, so showLength includes the entry animation.
        viewBody.postDelayed(hideCallback, showLength)
    }

    private fun logD(msg: String) {
        Log.d("Lollipop", "$TAG: $msg")
    }

}
