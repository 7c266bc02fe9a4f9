/*
 * Shows a list of color codes in a RecyclerView, choosing a layout per position: an eraser at
 * position 0, a numbered tinted swatch, or a plain tinted swatch once the code has been passed to
 * selectColor. Clicks on the eraser or numbered swatch reach onItemClicked through the shared
 * ColorViewHolder base, which reports the color to the listener and moves the single selected
 * position. Both selectedPosition and selectedItems drive binding and view types, so each change
 * to them is followed by notifyItemChanged to rebind the affected rows.
 */
package com.dorratro.sandbox.sandbox.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dorratro.sandbox.R

open class ColorPaletteAdapter(private val items: List<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Adapter position drawn enlarged; -1 means nothing is selected.
     */
    private var selectedPosition: Int = -1
    /**
     * Matched by value, so if the same code sits at several positions, all of them get view type
     * 2.
     */
    private var selectedItems: MutableList<Int> = mutableListOf<Int>()

    private var listener: OnColorClickListener? = null

    fun setOnColorClickListener(onColorClickListener: OnColorClickListener?) {
        listener = onColorClickListener
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by callers alter view
     * types after the next rebind.
     */
    fun getSelectedItems(): MutableList<Int> {
        return selectedItems
    }

    /**
     * Type 0 inflates the eraser layout, 2 the plain swatch, and any other value, in practice 1,
     * the numbered swatch.
     */
    open fun createColorViewHolder(parent : ViewGroup, viewType: Int) : ColorPaletteAdapter.ColorViewHolder {
        val inflater = LayoutInflater.from(parent.getContext())
        var holder: ColorViewHolder? = null
        if (viewType == 0) {
            var view = inflater.inflate(R.layout.view_item_color_eraser, parent, false)
            holder = ColorViewHolder.EraserViewHolder(view, this)
        } else if (viewType == 2) {
            var view = inflater.inflate(R.layout.view_item_color_left, parent, false)
            holder = ColorViewHolder.LeftViewHolder(view, this)
        } else {
            var view = inflater.inflate(R.layout.view_item_color_select, parent, false)
            holder = ColorViewHolder.NumberViewHolder(view, this)
        }

        return holder
    }

    /**
     * Eraser holders get no tint or text; only the scale step below applies to them.
     */
    open fun bindColor(holder: ColorPaletteAdapter.ColorViewHolder, position: Int) {
        if (holder is ColorViewHolder.NumberViewHolder) {
            var colorStateList = ColorStateList.valueOf(items[position])
            ViewCompat.setBackgroundTintList(holder.textView, colorStateList)
            holder.textView.text = "$position"
            holder.textView.setTextColor(Color.WHITE)
        }

        if (holder is ColorViewHolder.LeftViewHolder) {
            val colorStateList = ColorStateList.valueOf(items[position])
            ViewCompat.setBackgroundTintList(holder.imageView, colorStateList)
        }

        // Scale is set in both branches because holders are recycled and would otherwise keep an
        // enlargement from an earlier position.
        if (position == selectedPosition) {
            holder.itemView.setScaleX(1.2f)
            holder.itemView.setScaleY(1.2f)
        } else {
            holder.itemView.setScaleX(1.0f)
            holder.itemView.setScaleY(1.0f)
        }
    }

    // View types: 0 = eraser (first item), 1 = numbered color, 2 = color already in selectedItems
    override fun getItemViewType(position: Int): Int {
        // Checked before the position test, so a listed code at position 0 shows as a plain swatch
        // instead of the eraser.
        if (selectedItems.contains(items[position])) {
            return 2
        }

        return if (position > 0) 1 else 0

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createColorViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // createColorViewHolder returns a ColorViewHolder even when overridden, so this cast holds
        // for every holder this adapter creates.
        bindColor(holder as ColorViewHolder, position)
    }

    /**
     * With items [red, green, blue], selectColor(green) finds position 1, records green and
     * rebinds that row, which then reports type 2. Codes not in items are ignored, and repeated
     * calls add the code again.
     */
    fun selectColor(selectColorCode: Int) {
        val position = items.indexOf(selectColorCode)
        if (position != -1) {
            selectedItems.add(selectColorCode)
            notifyItemChanged(position)
        }
    }

    private fun onItemClicked(v: View, holder: ColorViewHolder) {
        // Read at click time rather than captured at bind, so it reflects the row's current layout
        // position.
        val position = holder.layoutPosition

        if (listener != null) {
            listener!!.onColorClick(this.items[position])
        }

        setSelectedPosition(position)
    }

    /**
     * Passing -1 clears the selection; passing the current position does nothing.
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        if (oldPosition != position) {
            selectedPosition = position
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition)
            }

            if (position != -1) {
                notifyItemChanged(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    abstract class ColorViewHolder
    /**
     * The private constructor lets only the nested holder classes extend it; each keeps the
     * adapter so clicks can be routed back.
     */
    private constructor(itemView: View, private val adapter: ColorPaletteAdapter) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {


        override fun onClick(v: View) {
            adapter.onItemClicked(v, this)
        }

        class NumberViewHolder(itemView: View, adapter: ColorPaletteAdapter) : ColorViewHolder(itemView, adapter) {

            val textView: TextView

            init {
                textView = itemView.findViewById(R.id.tv_color_number)
                textView.setOnClickListener(this)
            }
        }

        class EraserViewHolder(itemView: View, adapter: ColorPaletteAdapter) :
            ColorViewHolder(itemView, adapter) {

            private val imageView: ImageView

            init {
                imageView = itemView.findViewById(R.id.iv_color_eraser)
                imageView.setOnClickListener(this)
            }
        }

        class LeftViewHolder(itemView: View, adapter: ColorPaletteAdapter) :
            ColorViewHolder(itemView, adapter) {

            val imageView: ImageView

            init {
                imageView = itemView.findViewById(R.id.iv_color_left)
            }
        }
    }

    /**
     * Receives the color code of a clicked eraser or numbered swatch.
     */
    interface OnColorClickListener {
        fun onColorClick(color: Int)
    }
}
