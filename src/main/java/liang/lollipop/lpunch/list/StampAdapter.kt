/*
 * Binds FlagInfo items to StampHolder rows built from item_stamp, giving every holder the same
 * click listener. The adapter keeps the caller's list itself, so changes to that list appear only
 * after the adapter is notified.
 */
package liang.lollipop.lpunch.list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.LItemTouchHelper

class StampAdapter(private val data: ArrayList<FlagInfo>,
                   private val layoutInflater: LayoutInflater,
                   private val clickListener: LItemTouchHelper.ItemViewClick
): RecyclerView.Adapter<StampHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampHolder {
        return StampHolder.create(layoutInflater, parent, clickListener)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Holders are recycled, so onBind must reset any state left by the previous item.
     */
    override fun onBindViewHolder(holder: StampHolder, position: Int) {
        holder.onBind(data[position])
    }

}
