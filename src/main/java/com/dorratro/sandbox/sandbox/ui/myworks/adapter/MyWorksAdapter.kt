/*
 * Shows a list of ColoringItem values in a RecyclerView, one item_my_work row per entry. setItems
 * replaces the list and redraws every row. For each row, onCreateViewHolder inflates the layout
 * and onBindViewHolder gives it the shared click listener, then fills it from the item at that
 * position. The ViewHolder fills a row by the item's subtype: a coloring shows its drawable plus a
 * VIP badge when its name starts with "vip", and a promo shows a fixed icon with no badge. Clicks
 * report the row's current adapter position, not the item itself.
 */
package com.dorratro.sandbox.sandbox.ui.myworks.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorratro.sandbox.R
import com.dorratro.sandbox.sandbox.ui.myworks.ColoringItem

class MyWorksAdapter(
    private val listener: MyWorksAdapter.ItemClickListener,
    private val context: Context
) :
    RecyclerView.Adapter<MyWorksAdapter.ViewHolder>() {

    /**
     * Only setItems can replace this list, so getItemCount and binding always read the same
     * snapshot.
     */
    var items: List<ColoringItem> = emptyList()
        private set

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        bindItemHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return createItemHolder(parent, viewType)
    }


    private fun createItemHolder(group: ViewGroup?, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(group?.context).inflate(R.layout.item_my_work, group, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = items.size

    /**
     * A null holder is skipped. Otherwise the listener is set again on every bind, so a recycled
     * row never keeps a stale click handler.
     */
    private fun bindItemHolder(holder: ViewHolder?, position: Int) {
        if (holder != null) {
            holder.setListener(listener)
            holder.bind(items[position])
        }
    }

    class ViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {

        fun bind(item: ColoringItem) {
            when (item) {
                is ColoringItem.ColoringItemVo -> {
                    bindColoring(item)
                }
                is ColoringItem.PromoItem -> {
                    bindPromo(item)
                }
            }
        }

        fun setListener(listener: ItemClickListener) {
            root.setOnClickListener {
                // While the holder has no position, for example after notifyDataSetChanged and
                // before the next layout, the click is ignored so -1 is never reported.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(adapterPosition)
                }
            }
        }

        private fun bindColoring(coloringItemVo: ColoringItem.ColoringItemVo) {
            val iv = root.findViewById<ImageView>(R.id.iv_coloring)
            iv.setImageDrawable(coloringItemVo.drawable)
            // Holders are recycled, so the else branch must hide the badge. Otherwise a row that
            // once showed a "vip" coloring would keep the badge for a plain one.
            if (coloringItemVo.name.startsWith("vip")) {
                root.findViewById<TextView>(R.id.tv_type).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.tv_type).text =
                        root.resources.getString(R.string.coloring_type_vip)
                root.findViewById<TextView>(R.id.tv_type).setBackgroundResource(R.drawable.ic_coloring_type_vip)
            } else {
                root.findViewById<TextView>(R.id.tv_type).visibility = View.GONE
            }
        }

        private fun bindPromo(promoItem: ColoringItem.PromoItem) {
            root.findViewById<ImageView>(R.id.iv_coloring)
                .setImageResource(R.drawable.ic_promo_item_icon)
            // The badge is hidden for the same recycling reason: a recycled coloring row may still
            // be showing it.
            root.findViewById<TextView>(R.id.tv_type).visibility = View.GONE
        }

    }

    fun setItems(list: Collection<ColoringItem>) {
        // toList copies the collection, so later changes to the caller's collection do not reach
        // the adapter until setItems is called again.
        items = list.toList()
        notifyDataSetChanged()
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
