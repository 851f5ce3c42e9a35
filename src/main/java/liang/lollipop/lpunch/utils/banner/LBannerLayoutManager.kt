package liang.lollipop.lpunch.utils.banner

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.max

/**
 * Lays the cells out in one line with room before the first and after the last, so that any cell
 * can sit in the middle of the RecyclerView. All cells are taken to be as large as the first.
 * Whenever the scroll state changes, the listener gets the cell nearest the middle.
 */
internal class LBannerLayoutManager : LinearLayoutManager(null) {

    /**
     * Size of one cell along the scroll direction, margins and decorations included. It is 0 until
     * the first layout with at least one cell.
     */
    private var itemSize = 0

    /**
     * While the first cell is measured, the real padding is reported, so the cell's size does not
     * depend on the padding that is being worked out from it.
     */
    private var isMeasuringItem = false

    private var selectedListener: ((index: Int, state: ScrollState) -> Unit)? = null

    fun onSelectedChange(listener: (index: Int, state: ScrollState) -> Unit) {
        selectedListener = listener
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount > 0 && !state.isPreLayout) {
            isMeasuringItem = true
            val view = recycler.getViewForPosition(0)
            measureChildWithMargins(view, 0, 0)
            val params = view.layoutParams as RecyclerView.LayoutParams
            itemSize = if (orientation == HORIZONTAL) {
                getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin
            } else {
                getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
            }
            recycler.recycleView(view)
            isMeasuringItem = false
        }
        super.onLayoutChildren(recycler, state)
    }

    /**
     * Half of what is left of the RecyclerView's size once one cell is taken off. For example, a
     * 1080 px wide list of 120 px cells gets 480 px on each side.
     */
    private fun centerPadding(size: Int): Int {
        return max(0, (size - itemSize) / 2)
    }

    private fun useCenterPadding(forOrientation: Int): Boolean {
        return !isMeasuringItem && itemSize > 0 && orientation == forOrientation
    }

    override fun getPaddingLeft(): Int {
        return if (useCenterPadding(HORIZONTAL)) centerPadding(width) else super.getPaddingLeft()
    }

    override fun getPaddingRight(): Int {
        return if (useCenterPadding(HORIZONTAL)) centerPadding(width) else super.getPaddingRight()
    }

    override fun getPaddingTop(): Int {
        return if (useCenterPadding(VERTICAL)) centerPadding(height) else super.getPaddingTop()
    }

    override fun getPaddingBottom(): Int {
        return if (useCenterPadding(VERTICAL)) centerPadding(height) else super.getPaddingBottom()
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        val scroller = CenterSmoothScroller(recyclerView.context)
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        val scrollState = ScrollState.entries.firstOrNull { it.value == state } ?: return
        selectedListener?.invoke(findCenterPosition(), scrollState)
    }

    /**
     * Adapter position of the child whose middle is nearest the middle of the list, or -1 when
     * there is no child.
     */
    private fun findCenterPosition(): Int {
        val isHorizontal = orientation == HORIZONTAL
        val center = if (isHorizontal) {
            paddingLeft + (width - paddingLeft - paddingRight) / 2
        } else {
            paddingTop + (height - paddingTop - paddingBottom) / 2
        }
        var position = RecyclerView.NO_POSITION
        var minDistance = Int.MAX_VALUE
        for (index in 0 until childCount) {
            val child: View = getChildAt(index) ?: continue
            val childCenter = if (isHorizontal) {
                (getDecoratedLeft(child) + getDecoratedRight(child)) / 2
            } else {
                (getDecoratedTop(child) + getDecoratedBottom(child)) / 2
            }
            val distance = abs(childCenter - center)
            if (distance < minDistance) {
                minDistance = distance
                position = getPosition(child)
            }
        }
        return position
    }

    /**
     * Scrolls until the target's middle meets the middle of the list.
     */
    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {

        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }

    }

}
