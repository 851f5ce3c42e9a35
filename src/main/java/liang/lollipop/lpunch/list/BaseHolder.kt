/*
 * Base RecyclerView holder for items of type T, also a touch-helper holder and click listener.
 */
package liang.lollipop.lpunch.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import liang.lollipop.lpunch.utils.LItemTouchHelper

abstract class BaseHolder<T>(
    itemView: View
) : RecyclerView.ViewHolder(itemView),
    LItemTouchHelper.TouchHolder,
    View.OnClickListener {

    /**
     * Swipe and drag stay off unless a subclass overrides these.
     */
    override fun canSwipe(): Boolean {
        return false
    }

    override fun canMove(): Boolean {
        return false
    }

    abstract fun onBind(data: T)

}
