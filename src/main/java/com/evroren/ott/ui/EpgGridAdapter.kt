package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.evroren.ott.R
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Reminders

class EpgGridAdapter(private val host: Host) : RecyclerView.Adapter<EpgGridAdapter.VH>() {
    var items: List<MediaItem> = emptyList()
        private set
    /**
     * Replaces the whole list and rebinds every row; no per-item diff is made.
     */
    fun submit(list: List<MediaItem>) { items = list; notifyDataSetChanged() }

    /** Callbacks to the hosting screen. */
    interface Host {
        /**
         * Returns entries at once when available; otherwise null, with the list delivered later
         * through onLoaded.
         */
        fun entriesFor(item: MediaItem,
                       onLoaded: (List<EpgEntry>) -> Unit): List<EpgEntry>?
        fun onRowFocus(holder: VH, position: Int, focused: Boolean)
        fun onRowClick(position: Int)
        fun onRowLongClick(position: Int)
        /** The left edge of the guide window shared by all rows. */
        val gridWindowStart: Long
        /** Accent painted on the selected programme block. */
        val gridAccent: Int
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.tvNum)
        val name: TextView = v.findViewById(R.id.tvName)
        val timeline: EpgTimelineView = v.findViewById(R.id.timeline)
        val fav: ImageView = v.findViewById(R.id.ivFav)
        val logo: ImageView = v.findViewById(R.id.ivLogo)
        /** The item key this holder is currently bound to — lets the async entry callback ignore a
         *  recycled holder. */
        var boundKey: String? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_row, parent, false)
        v.background = Ui.gridRowBg(parent.context)
        val vh = VH(v)
        // Set once per holder at creation; a later gridAccent value reaches only newly created
        // holders.
        vh.timeline.accent = host.gridAccent
        return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = items[position]
        // Set before requesting entries, so a late callback for this holder's previous item sees a
        // different key and is ignored.
        h.boundKey = item.key
        // An item with num 0 at position 4 shows "5".
        h.num.text = (if (item.num > 0) item.num else position + 1).toString()
        h.name.text = item.name
        h.fav.visibility = if (Library.isFavourite(h.itemView.context, item)) View.VISIBLE else View.INVISIBLE
        h.logo.load(item.logo) {
            placeholder(R.drawable.ic_placeholder); error(R.drawable.ic_placeholder); fallback(R.drawable.ic_placeholder)
        }
        // Shared left edge so every row uses one time scale.
        h.timeline.windowStart = host.gridWindowStart
        h.timeline.reminderStarts = Reminders.startsFor(h.itemView.context, item.key)
        // A rebound row that still has focus keeps its highlight; the selected block is cleared
        // until the host picks one again.
        h.timeline.rowFocused = h.itemView.hasFocus()
        h.timeline.selected = -1
        // null while loading; filled in place once entries arrive, if the holder still shows this item.
        h.timeline.entries = host.entriesFor(item) { loaded ->
            if (h.boundKey == item.key) {
                h.timeline.entries = loaded
                // Re-notify the host only for a row that already has focus.
                val pos = h.bindingAdapterPosition
                if (h.itemView.hasFocus() && pos != RecyclerView.NO_POSITION) host.onRowFocus(h, pos, true)
            }
        }
        // Listeners read the position when the event fires, because rows can move without being
        // rebound. NO_POSITION means the row is pending or removed.
        h.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = h.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) host.onRowFocus(h, pos, hasFocus)
        }
        h.itemView.setOnClickListener {
            val pos = h.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) host.onRowClick(pos)
        }
        h.itemView.setOnLongClickListener {
            val pos = h.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) host.onRowLongClick(pos)
            // Consumes the long press, so no click follows it.
            true
        }
    }
}
