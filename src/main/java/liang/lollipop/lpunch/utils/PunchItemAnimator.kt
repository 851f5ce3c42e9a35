/*
 * Replaces DefaultItemAnimator's removal with a fade-out while the item scales to double size, and
 * leaves the other animations to the superclass. animateRemove only queues a holder, and
 * runPendingAnimations starts that queue before the superclass runs its own. A holder stays in
 * pendingRemovals until it starts, then in removeAnimations until it ends or is cancelled.
 * isRunning counts both lists, so dispatchAnimationsFinished fires only after all of this work and
 * the superclass's work are done.
 */
package liang.lollipop.lpunch.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * A view's ViewPropertyAnimator keeps its interpolator between animations, so this one is set
 * again before each removal.
 */
class PunchItemAnimator(
    private val defaultInterpolator: TimeInterpolator = ValueAnimator().interpolator
) : DefaultItemAnimator() {

    private val pendingRemovals = ArrayList<RecyclerView.ViewHolder>()

    private val removeAnimations = ArrayList<RecyclerView.ViewHolder>()

    /**
     * Returning true asks RecyclerView to call runPendingAnimations later, which is where the
     * queued holder is animated.
     */
    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        resetAnimation(holder)
        pendingRemovals.add(holder)
        return true
    }

    /**
     * Ending any animation still running on the holder first means the removal starts from the
     * view's settled state.
     */
    private fun resetAnimation(holder: RecyclerView.ViewHolder) {
        val animator = holder.itemView.animate()
        animator.interpolator = defaultInterpolator
        endAnimation(holder)
    }

    override fun runPendingAnimations() {
        if (!pendingRemovals.isEmpty()) {
            for (holder in pendingRemovals) {
                animateRemoveImpl(holder)
            }
            pendingRemovals.clear()
        }
        super.runPendingAnimations()
    }

    /**
     * Removes the item by fading it out while scaling it up, then restores the view's state.
     */
    private fun animateRemoveImpl(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        val animation = view.animate()
        // The holder is recorded before start so that isRunning stays true for the whole
        // animation.
        removeAnimations.add(holder)
        animation.setDuration(removeDuration).alpha(0f)
            .scaleX(2f)
            .scaleY(2f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchRemoveStarting(holder)
                }

                override fun onAnimationEnd(animator: Animator) {
                    // The animator belongs to the view, and RecyclerView reuses that view, so the
                    // listener is dropped to keep it from firing for later animations.
                    animation.setListener(null)
                    view.alpha = 1f
                    view.scaleX = 1f
                    view.scaleY = 1f
                    dispatchRemoveFinished(holder)
                    removeAnimations.remove(holder)
                    dispatchFinishedWhenDone()
                }
            }).start()
    }

    private fun dispatchFinishedWhenDone() {
        if (!isRunning) {
            dispatchAnimationsFinished()
        }
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        super.endAnimation(item)
        val itemView = item.itemView

        // This matches only a removal that was queued but never started; it is reported finished
        // so RecyclerView does not wait for it.
        if (pendingRemovals.remove(item)) {
            itemView.alpha = 1f
            itemView.scaleX = 1f
            itemView.scaleY = 1f
            dispatchRemoveFinished(item)
        }


        removeAnimations.remove(item)
        // The superclass checked for completion while this item still counted as running.
        dispatchFinishedWhenDone()
    }

    /**
     * Ends this class's own removals before the superclass ends the rest: queued ones are reported
     * finished, and cancelling a running one restores its view and reports it.
     */
    override fun endAnimations() {
        for (holder in pendingRemovals) {
            dispatchRemoveFinished(holder)
        }
        pendingRemovals.clear()
        // Cancelling runs onAnimationEnd, which removes the holder from removeAnimations, so the
        // loop walks a copy.
        for (holder in ArrayList(removeAnimations)) {
            holder.itemView.animate().cancel()
        }
        super.endAnimations()
    }

    override fun isRunning(): Boolean {
        return (pendingRemovals.isNotEmpty()
                || removeAnimations.isNotEmpty()
                || super.isRunning())
    }

}
