/*
 * Binds a list of media items into channel rows that show a number, logo, name and favourite
 * marker, with the playing row drawn as selected. submit replaces the whole list and redraws every
 * row, while setPlaying redraws only the rows whose highlight changes. The click, long-click and
 * focus callbacks report the holder's position at event time, not at bind time. They do nothing
 * when the holder has no position.
 */
package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.evroren.ott.R
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem

/**
 * Channel list rows: number | logo | name, with a ★ favourite marker.
 *
 * The currently-playing channel is tracked via [setPlaying], which rebinds only
 * the previously/newly active rows.
 */
class ChannelAdapter(
    private val accent: () -> Int,
    private val onFocus: (position: Int) -> Unit,
    private val onClick: (position: Int) -> Unit,
    private val onLongClick: (position: Int) -> Unit,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    /**
     * Replaced whole by submit. The positions passed to the callbacks index into this list, so the
     * owner must resolve them against the list it last submitted.
     */
    private var items: List<MediaItem> = emptyList()
    /**
     * Null means no row is highlighted. It is compared with each item's key when a row is bound.
     */
    private var playingKey: String? = null

    fun submit(list: List<MediaItem>) {
        items = list
        notifyDataSetChanged()
    }

    /** Mark [key] as the playing channel (refreshes old + new row for the highlight). */
    fun setPlaying(key: String?) {
        // The old index is found before playingKey changes, or it would find the new row. A key
        // not in the list gives -1 and no refresh. For duplicate keys only the first match counts.
        // Example: playing row 3 and new key at row 7 rebind rows 3 and 7.
        val old = items.indexOfFirst { it.key == playingKey }
        playingKey = key
        val now = items.indexOfFirst { it.key == playingKey }
        if (old >= 0) notifyItemChanged(old)
        if (now >= 0) notifyItemChanged(now)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.tvNum)
        val logo: ImageView = v.findViewById(R.id.ivLogo)
        val name: TextView = v.findViewById(R.id.tvName)
        val fav: ImageView = v.findViewById(R.id.ivFav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        // accent() is read only when a holder is created, so rows that already exist keep the
        // background they were built with.
        v.background = Ui.rowBg(parent.context, accent())
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // A number of 0 or less falls back to the 1-based position. For example, the fifth row
        // with num 0 shows "5".
        holder.num.text = (if (item.num > 0) item.num else position + 1).toString()
        holder.name.text = item.name
        // Highlight the playing channel; star favourites.
        holder.itemView.isSelected = item.key == playingKey
        // The favourite state is read at bind time, so a change shows only after the row is
        // rebound.
        holder.fav.visibility = if (Library.isFavourite(holder.itemView.context, item)) View.VISIBLE else View.GONE

        // Channel logo, with a placeholder while loading, on error or when missing.
        holder.logo.apply {
            load(item.logo) {
                placeholder(R.drawable.ic_placeholder)
                error(R.drawable.ic_placeholder)
                fallback(R.drawable.ic_placeholder)
            }
        }

        // Listeners are set again on every bind and replace those from the holder's earlier item.
        // They read bindingAdapterPosition when the event fires.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (hasFocus && pos != RecyclerView.NO_POSITION) onFocus(pos)
        }
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
        holder.itemView.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onLongClick(pos)
            // Returning true consumes the long press, so a click does not follow it.
            true
        }
    }

    override fun getItemCount(): Int = items.size
}
