/*
 * Binds FlagInfo items to StampSimpleHolder rows built from item_stamp_simple. Unlike
 * StampAdapter, it takes no click listener. It reads the list it was given, so changes appear only
 * after the adapter is notified.
 */
package liang.lollipop.lpunch.list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import liang.lollipop.lpunch.data.FlagInfo

class StampSimpleAdapter(private val data: ArrayList<FlagInfo>,
                         private val layoutInflater: LayoutInflater
): RecyclerView.Adapter<StampSimpleHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampSimpleHolder {
        return StampSimpleHolder.create(layoutInflater, parent)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: StampSimpleHolder, position: Int) {
        holder.onBind(data[position])
    }

}
