/*
 * A display-only list row showing a FlagInfo's colour and name, built from item_stamp_simple.
 * Unlike StampHolder, it has no click handling or check mark. It answers yes to both moving and
 * swiping.
 */
package liang.lollipop.lpunch.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.LItemTouchHelper
import liang.lollipop.lpunch.view.AdornView

class StampSimpleHolder private constructor(itemView: View): RecyclerView.ViewHolder(itemView), LItemTouchHelper.TouchHolder {

    companion object {
        fun create(
            layoutInflater: LayoutInflater,
            parent: ViewGroup
        ): StampSimpleHolder {
            val view = layoutInflater.inflate(R.layout.item_stamp_simple, parent, false)
            return StampSimpleHolder(view)
        }
    }

    private val adornView = itemView.findViewById<AdornView>(R.id.adornView)
    private val nameView = itemView.findViewById<TextView>(R.id.nameView)

    /**
     * Both views are overwritten on every bind, so recycled rows carry nothing over from earlier
     * items.
     */
    fun onBind(data: FlagInfo) {
        adornView.setColor(data.color)
        nameView.text = data.name
    }

    override fun canMove(): Boolean {
        return true
    }

    override fun canSwipe(): Boolean {
        return true
    }

}
