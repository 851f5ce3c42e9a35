/*
 * Wraps RecyclerView's ItemTouchHelper with a private callback. The callback turns drag and swipe
 * on or off, derives the allowed directions from the layout manager, and forwards moves, swipes
 * and selection changes to listeners. with() builds the helper, attaches it and turns both
 * gestures off; the chainable setters then change the callback's state. View holders that
 * implement TouchHolder can block drag or swipe for their own item. Clicks go through
 * itemClickInstance, which passes each one to every added listener; nothing in this class invokes
 * it.
 */
package liang.lollipop.lpunch.utils

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class LItemTouchHelper private constructor(private val callback: LItemTouchCallback) :
    ItemTouchHelper(callback) {

    companion object {

        /**
         * Both flags already default to false in the callback, so these two calls make the
         * starting state explicit.
         */
        fun with(recyclerView: RecyclerView): LItemTouchHelper {
            val helper = LItemTouchHelper(LItemTouchCallback())
            helper.attachToRecyclerView(recyclerView)
            helper.canDrag(false)
            helper.canSwipe(false)
            return helper
        }

    }

    /**
     * Each call goes to every listener in the order in which they were added.
     */
    val itemClickInstance = object : ItemViewClick{
        override fun onItemViewClick(holder: RecyclerView.ViewHolder, v: View) {
            itemClickListeners.forEach {
                it.onItemViewClick(holder, v)
            }
        }

    }

    fun addOnItemViewClickListener(listener: OnItemViewClickListener): LItemTouchHelper {
        itemClickListeners.add(listener)
        return this
    }

    fun removeOnItemViewClickListener(listener: OnItemViewClickListener): LItemTouchHelper {
        itemClickListeners.remove(listener)
        return this
    }

    /**
     * Declared after itemClickInstance, but it is read only when a click arrives, so it is already
     * initialised by then.
     */
    private val itemClickListeners = ArrayList<OnItemViewClickListener>()

    /**
     * Values are ItemTouchHelper's action states, the raw status passed to state listeners.
     */
    enum class TouchState(val value: Int) {
        IDLE(ACTION_STATE_IDLE),
        SWIPE(ACTION_STATE_SWIPE),
        DRAG(ACTION_STATE_DRAG)
    }

    /**
     * Turns long-press dragging on or off for the whole list; limits for single items come from
     * TouchHolder in getMovementFlags.
     */
    fun canDrag(canDrag: Boolean): LItemTouchHelper {
        callback.isCanDrag = canDrag
        return this
    }

    /**
     * Turns swipe on or off for the whole list; TouchHolder can still block swiping for single
     * items.
     */
    fun canSwipe(canSwipe: Boolean): LItemTouchHelper {
        callback.isCanSwipe = canSwipe
        return this
    }

    fun addStateChangedListener(stateChangedListener: OnItemTouchStateChangedListener): LItemTouchHelper {
        callback.addStateChangedListener(stateChangedListener)
        return this
    }

    fun removeStateChangedListener(stateChangedListener: OnItemTouchStateChangedListener): LItemTouchHelper {
        callback.removeStateChangedListener(stateChangedListener)
        return this
    }

    /**
     * Holds a single move listener: binding replaces the previous one, and null makes every move
     * be refused.
     */
    fun bindItemMoveListener(listener: OnItemMoveListener?): LItemTouchHelper {
        callback.onItemMoveListener = listener
        return this
    }

    /**
     * Holds a single swipe listener: binding replaces the previous one, and with null a swipe
     * notifies no one.
     */
    fun bindOnItemSwipedListener(listener: OnItemSwipedListener?): LItemTouchHelper {
        callback.onItemSwipedListener = listener
        return this
    }

    interface OnItemMoveListener {
        fun onMove(srcPosition: Int, targetPosition: Int): Boolean
    }

    interface OnItemSwipedListener {
        fun onSwiped(adapterPosition: Int)
    }

    interface OnItemTouchStateChangedListener {
        fun onItemTouchStateChanged(viewHolder: RecyclerView.ViewHolder?, status: Int)
    }

    interface OnItemViewClickListener {
        fun onItemViewClick(holder: RecyclerView.ViewHolder, v: View)
    }

    interface ItemViewClick {
        fun onItemViewClick(holder: RecyclerView.ViewHolder, v: View)
    }

    /**
     * A holder returning false from canMove cannot be dragged, and one returning false from
     * canSwipe cannot be swiped.
     */
    interface TouchHolder {
        fun canMove(): Boolean
        fun canSwipe(): Boolean
    }

    /**
     * Holds all the state that the outer setters change.
     */
    private class LItemTouchCallback : Callback() {
        var isCanDrag = false

        override fun isLongPressDragEnabled(): Boolean {
            return isCanDrag
        }

        var isCanSwipe = false

        override fun isItemViewSwipeEnabled(): Boolean {
            return isCanSwipe
        }

        var onItemMoveListener: OnItemMoveListener? = null
        var onItemSwipedListener: OnItemSwipedListener? = null

        private val stateChangedListeners: MutableList<OnItemTouchStateChangedListener> =
            ArrayList()

        fun addStateChangedListener(stateChangedListener: OnItemTouchStateChangedListener) {
            stateChangedListeners.add(stateChangedListener)
        }

        fun removeStateChangedListener(stateChangedListener: OnItemTouchStateChangedListener) {
            stateChangedListeners.remove(stateChangedListener)
        }

        /**
         * Listeners receive the raw action state, which can be compared with TouchState.value.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            for (stateChangedListener in stateChangedListeners) {
                stateChangedListener.onItemTouchStateChanged(viewHolder, actionState)
            }
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // temp[0] holds the drag directions and temp[1] the swipe directions. A vertical list
            // drags UP|DOWN and swipes LEFT|RIGHT; a horizontal list swaps them.
            val layoutManager = recyclerView.layoutManager
            // 支持 网格 的样式
            val temp = if (layoutManager is GridLayoutManager) {
                // This branch must stay before the LinearLayoutManager branch: GridLayoutManager
                // extends it and would otherwise get list directions. Grids drag in all four
                // directions and swipe across the scroll axis.
                intArrayOf(
                    LEFT or RIGHT or UP or DOWN,
                    if (layoutManager.orientation == OrientationHelper.VERTICAL) LEFT or RIGHT else UP or DOWN // 某方向只允许 LEFT or RIGHT ;另一方向只允许 UP or DOWN
                )
            } else if (layoutManager is LinearLayoutManager) {
                // 支持 列表 的样式
                val orientation = layoutManager.orientation
                intArrayOf(
                    if (orientation == OrientationHelper.HORIZONTAL) LEFT or RIGHT else UP or DOWN,
                    if (orientation == OrientationHelper.HORIZONTAL) UP or DOWN else LEFT or RIGHT
                )
            } else if (layoutManager is StaggeredGridLayoutManager) {
                // 支持 瀑布流 的样式
                intArrayOf(
                    LEFT or RIGHT or UP or DOWN,
                    if (layoutManager.orientation == OrientationHelper.VERTICAL) LEFT or RIGHT else UP or DOWN // 某方向只允许 LEFT or RIGHT ;另一方向只允许 UP or DOWN
                )
            } else {
                // Any other layout manager gets no directions, so its items can be neither dragged
                // nor swiped.
                intArrayOf(0, 0)
            }
            // The per-item veto clears only the blocked half, so a holder can allow swipe while
            // forbidding drag.
            if (viewHolder is TouchHolder) {
                // 禁止拖拽
                if (!viewHolder.canMove()) {
                    temp[0] = 0
                }
                // 禁止侧滑
                if (!viewHolder.canSwipe()) {
                    temp[1] = 0
                }
            }
            return makeMovementFlags(temp[0], temp[1])
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Dragging item 2 over item 4 calls onMove(2, 4), and the listener's return tells
            // ItemTouchHelper whether the move happened. With no listener the move is refused.
            return onItemMoveListener?.onMove(viewHolder.adapterPosition, target.adapterPosition) ?: false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The swipe direction is dropped; the listener receives only the position.
            onItemSwipedListener?.onSwiped(viewHolder.adapterPosition)
        }
    }
}
