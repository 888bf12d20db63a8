/*
 * Shows strings as RecyclerView rows, marks one selected row and reports clicks by position.
 * submit replaces the list and selection at once, while select moves only the marker and redraws
 * just the old and new rows.
 */
package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R

/** Simple text rows; reports click position. */
class TextListAdapter(
    private val accent: () -> Int,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<TextListAdapter.VH>() {
    private var items: List<String> = emptyList()
    /**
     * -1 means no row is selected.
     */
    private var sel = -1

    fun submit(list: List<String>, selected: Int = -1) {
        items = list; sel = selected; notifyDataSetChanged()
    }

    /** Moves only the selection marker. */
    fun select(pos: Int) {
        val old = sel; sel = pos
        // Indices outside the list, such as the initial -1, are skipped, so no invalid row is
        // redrawn.
        if (old in items.indices) notifyItemChanged(old)
        if (pos in items.indices) notifyItemChanged(pos)
    }

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false) as TextView).apply {
            tv.background = Ui.rowBg(parent.context, accent())
        }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.tv.text = items[position]
        holder.tv.isSelected = position == sel
        holder.tv.setOnClickListener {
            // The position is read at click time, so a row that moved since binding reports its
            // current index, and clicks with NO_POSITION are dropped.
            holder.bindingAdapterPosition.let { if (it != RecyclerView.NO_POSITION) onClick(it) }
        }
    }

    override fun getItemCount(): Int = items.size
}
