package liang.lollipop.lpunch.utils.banner

import androidx.recyclerview.widget.RecyclerView

/**
 * The same values as RecyclerView's, so they can be given to a LinearLayoutManager directly.
 */
object Orientation {
    const val HORIZONTAL = RecyclerView.HORIZONTAL
    const val VERTICAL = RecyclerView.VERTICAL
}
