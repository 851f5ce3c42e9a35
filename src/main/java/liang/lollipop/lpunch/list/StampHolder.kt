/*
 * A list row that needs two taps. The first tap shows a check mark and starts a five-second fade.
 * A second tap while the mark is still shown passes the click to the listener. The fade's end,
 * whether it finishes or is cancelled, routes through onAnimationEnd to hideChecked, returning the
 * row to unchecked. Binding a new item also clears the mark.
 */
package liang.lollipop.lpunch.list

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.LItemTouchHelper
import liang.lollipop.lpunch.view.AdornView

class StampHolder private constructor(
    itemView: View,
    private val clickListener: LItemTouchHelper.ItemViewClick
): RecyclerView.ViewHolder(itemView),
    LItemTouchHelper.TouchHolder,
    View.OnClickListener,
    ValueAnimator.AnimatorUpdateListener,
    Animator.AnimatorListener {

    companion object {
        fun create(
            layoutInflater: LayoutInflater,
            parent: ViewGroup,
            clickListener: LItemTouchHelper.ItemViewClick
        ): StampHolder {
            val itemView = layoutInflater.inflate(R.layout.item_stamp, parent, false)
            return StampHolder(itemView, clickListener)
        }
    }

    private val adornView = itemView.findViewById<AdornView>(R.id.adornView)
    private val nameView = itemView.findViewById<TextView>(R.id.nameView)
    private val checkView = itemView.findViewById<ImageView>(R.id.checkView)
    private val hideAnimator: ValueAnimator
    private var checkedValue: String = ""
    /**
     * True only while the check mark is showing and a second tap counts as confirmation.
     */
    private var isChecked = false

    init {
        hideAnimator = ValueAnimator.ofFloat(1f, 0f)
        // The check mark's alpha goes from 1 to 0 over these 5000 ms.
        hideAnimator.duration = 5000L
        hideAnimator.addUpdateListener(this)
        hideAnimator.addListener(this)
        itemView.setOnClickListener(this)
    }

    /**
     * Clears the check state so a recycled row never shows the previous item's mark.
     */
    fun onBind(data: FlagInfo) {
        adornView.setColor(data.color)
        nameView.text = data.name
        hideChecked()
    }

    override fun onClick(v: View?) {
        if (v == itemView) {
            if (isChecked) {
                clickListener.onItemViewClick(this, v)
                // Cancelling a running animator also fires onAnimationEnd, which hides the mark,
                // so a confirmed click resets the row.
                hideAnimator.cancel()
            } else {
                showChecked()
            }
        }
    }

    private fun showChecked() {
        // Cancelled first: a fade still running from before a rebind ends in hideChecked.
        hideAnimator.cancel()
        isChecked = true
        checkView.visibility = View.VISIBLE
        hideAnimator.start()
    }

    private fun hideChecked() {
        isChecked = false
        checkView.visibility = View.INVISIBLE
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        if (animation == hideAnimator) {
            // Each frame copies the animated value, falling from 1 to 0, into the mark's alpha.
            checkView.alpha = hideAnimator.animatedValue as Float
        }
    }

    override fun onAnimationStart(animation: Animator?) {

    }

    /**
     * Reached both when the fade finishes and after cancel(), so both paths uncheck the row.
     */
    override fun onAnimationEnd(animation: Animator?) {
        if (animation == hideAnimator) {
            hideChecked()
            isChecked = false
        }
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationRepeat(animation: Animator?) {

    }

    /**
     * Rows of this type answer yes to moving and no to swiping.
     */
    override fun canMove(): Boolean {
        return true
    }

    override fun canSwipe(): Boolean {
        return false
    }

}
