/*
 * Holder for the placeholder row: it inflates the item_empty layout, ignores bound data and
 * clicks, and reports that it can neither be swiped nor dragged.
 */
package liang.lollipop.lpunch.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.data.FlagInfo

class EmptyHolder private constructor(
    itemView: View
): BaseHolder<FlagInfo>(itemView) {
    override fun onBind(data: FlagInfo) {
        // do nothing
    }

    override fun onClick(v: View?) {

    }

    override fun canSwipe(): Boolean {
        return false
    }

    override fun canMove(): Boolean {
        return false
    }

    companion object {
        /**
         * attachToRoot is false because RecyclerView attaches item views itself; with the
         * constructor private, this is the only way to build one.
         */
        fun create(layoutInflater: LayoutInflater, parent: ViewGroup): EmptyHolder {
            return EmptyHolder(
                layoutInflater.inflate(
                    R.layout.item_empty,
                    parent,
                    false
                )
            )
        }
    }

}
