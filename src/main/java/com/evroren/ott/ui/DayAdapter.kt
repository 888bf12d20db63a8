/*
 * Shows day labels as chips and marks the chip at the selected index as selected. Focusing a chip
 * only reports its position through onFocus. The selection changes only when the caller calls
 * select or submit.
 */
package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evroren.ott.R

/**
 * Row of day-label chips; the chip at the selected position is shown as selected.
 */
class DayAdapter(
    private val accent: () -> Int,
    private val onFocus: (position: Int) -> Unit,
) : RecyclerView.Adapter<DayAdapter.VH>() {

    private var labels: List<String> = emptyList()
    /**
     * -1 means no chip is selected. Any index outside labels behaves the same way.
     */
    private var sel = -1

    fun submit(list: List<String>, selected: Int) {
        labels = list
        sel = selected
        notifyDataSetChanged()
    }

    fun select(pos: Int) {
        // The old index is captured before sel changes. Only indices inside labels are refreshed,
        // so select(2) from -1 rebinds just chip 2.
        val old = sel; sel = pos
        if (old in labels.indices) notifyItemChanged(old)
        if (pos in labels.indices) notifyItemChanged(pos)
    }

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_day, parent, false) as TextView
        /**
         * accent() is read only when a chip is created, so chips that already exist keep their
         * background.
         */
        v.background = Ui.buttonBg(parent.context, accent())
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.tv.text = labels[position]
        holder.tv.isSelected = position == sel
        holder.tv.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (hasFocus && pos != RecyclerView.NO_POSITION) onFocus(pos)
        }
    }

    override fun getItemCount(): Int = labels.size
}
