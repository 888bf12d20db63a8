/*
 * Binds EpisodeInfo items to RecyclerView rows, marking each row from its stored watched flag and
 * saved position. Focus, click and long-click are reported as adapter positions through the
 * constructor callbacks. submit() replaces the whole list and rebinds every row. The accent lambda
 * is read only when a holder is created, so existing rows keep the background they were made with.
 * The listeners read bindingAdapterPosition when the event fires, so a moved row reports its
 * current index and a removed one reports nothing.
 */
package com.evroren.ott.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.evroren.ott.R
import com.evroren.ott.data.EpisodeInfo
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Watched

/** Episode list rows: title, a secondary line of meta, and a thumbnail. */
class EpisodeAdapter(
    private val accent: () -> Int,
    private val onFocus: (Int) -> Unit,
    private val onClick: (Int) -> Unit,
    private val onLongClick: (Int) -> Unit = {}
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {
    // Read-only from outside; submit() is the only way to replace it.
    var items: List<EpisodeInfo> = emptyList()
        private set

    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<EpisodeInfo>) { items = list; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))
            .also { it.itemView.background = Ui.rowBg(parent.context, accent()) }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = items[position]
        val ctx = holder.itemView.context
        val watched = Watched.isWatched(ctx, ep.item.key)
        // A watched episode 3 "Finale" reads "✓  3. Finale"; a number of 0 or below shows the
        // title alone.
        holder.title.text = (if (watched) "✓  " else "") +
            if (ep.number > 0) "${ep.number}. ${ep.title}" else ep.title
        val resume = Positions.get(ctx, ep.item.key)
        // Null parts are dropped, e.g. "Episode 3, 42m, stopped at …"; "watched" appears only when
        // there is no saved position.
        holder.meta.text = listOf(
            if (ep.number > 0) "Episode ${ep.number}" else null,
            ep.duration.takeIf { it.isNotBlank() },
            if (resume != null) "stopped at ${Positions.format(resume)}" else null,
            if (watched && resume == null) "watched" else null
        ).filterNotNull().joinToString(", ")
        // Only rows that are watched and have no resume point are dimmed.
        holder.itemView.alpha = if (watched && resume == null) 0.7f else 1f
        holder.itemView.setOnLongClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onLongClick(p)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        holder.thumb.load(ep.image) {
            placeholder(R.drawable.ic_placeholder)
            error(R.drawable.ic_placeholder)
            // Covers a null image, while error covers a failed load.
            fallback(R.drawable.ic_placeholder)
        }
        // Only fire onFocus when this row gains focus and still has a valid position;
        // the focus-lost event is ignored.
        holder.itemView.setOnFocusChangeListener { _, has ->
            val p = holder.bindingAdapterPosition
            if (has && p != RecyclerView.NO_POSITION) onFocus(p)
        }
        holder.itemView.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onClick(p)
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = itemView.findViewById(R.id.ivThumb)
        val title: TextView = itemView.findViewById(R.id.tvEpTitle)
        val meta: TextView = itemView.findViewById(R.id.tvEpMeta)
    }
}
