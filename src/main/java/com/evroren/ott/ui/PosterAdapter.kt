/*
 * Shows a grid of media posters, loading each item's logo into its cell through Coil and showing a
 * favourite marker when Library reports the item as a favourite. submit swaps the whole list. Taps
 * and long presses pass the row's adapter position back through the constructor callbacks, so
 * callers look the item up in the list they submitted.
 */
package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.evroren.ott.R
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem

/** Grid of posters; favourites get a marker. */
class PosterAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongClick: (Int) -> Unit
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    private var items: List<MediaItem> = emptyList()
    /**
     * Replaces the list reference outright and redraws every row, since no per-item diff is
     * computed.
     */
    fun submit(list: List<MediaItem>) { items = list; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.ivPoster)
        val fav: ImageView = v.findViewById(R.id.ivFav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        v.background = Ui.posterBg(parent.context)
        Ui.focusZoom(v, 1.08f)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.itemView.contentDescription = item.name
        // Set on every bind, in both branches, so a recycled cell never keeps the previous item's
        // marker.
        holder.fav.visibility = if (Library.isFavourite(holder.itemView.context, item)) View.VISIBLE else View.GONE
        val request = ImageRequest.Builder(holder.img.context).data(item.logo).target(holder.img)
            .placeholder(R.drawable.ic_placeholder)
            .error(R.drawable.ic_placeholder)
            .build()
        Coil.imageLoader(holder.img.context).enqueue(request)
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind. NO_POSITION, for
            // example during a pending layout, drops the click.
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onClick(p)
        }
        holder.itemView.setOnLongClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onLongClick(p)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    override fun getItemCount() = items.size
}
