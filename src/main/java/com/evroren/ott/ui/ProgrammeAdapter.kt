/*
 * Lists schedule entries as rows showing a time range and a title, and reports focus and clicks to
 * the caller's callbacks by adapter position. items can be read from outside, so a reported
 * position can be looked up in it directly. submit swaps the whole list and redraws every row.
 */
package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.CatchupEntry

/**
 * Schedule list. No DiffUtil: the list is replaced wholesale on submit.
 */
class ProgrammeAdapter(
    private val accent: () -> Int,
    private val formatTime: (Long) -> String,
    private val onFocus: (Int) -> Unit,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ProgrammeAdapter.VH>() {

    var items: List<CatchupEntry> = emptyList()
        private set

    fun submit(list: List<CatchupEntry>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val time: TextView = v.findViewById(R.id.tvTime)
        val title: TextView = v.findViewById(R.id.tvTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_programme, parent, false)
        // accent() is called only when a holder is created, so a later accent change reaches only
        // rows created after it.
        v.background = Ui.rowBg(parent.context, accent())
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = items[position]
        // Both ends go through formatTime. For example, if they format as 20:00 and 21:00, the row
        // reads "20:00 – 21:00".
        holder.time.text = "${formatTime(e.start)} – ${formatTime(e.end)}"
        holder.title.text = e.title
        holder.itemView.setOnFocusChangeListener { _, focused ->
            // Report whichever row gains focus
            if (focused && holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                onFocus(holder.bindingAdapterPosition)
            }
        }
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, and NO_POSITION drops clicks that
            // arrive while the row is detached or its position is pending.
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                onClick(holder.bindingAdapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
