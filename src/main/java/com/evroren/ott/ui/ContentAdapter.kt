/*
 * Shows media items as logo or poster tiles with a name, favourite star, rating badge and subtitle
 * line. The style given to submit becomes the view type for every row, so each style inflates its
 * own layout and holders are not shared between styles. subtitle, showFavStar and onFocus are read
 * when rows are bound. whiteFocus is read both when holders are created and when rows are bound,
 * so it should be set before submit. Clicks, long clicks and focus report the holder's position at
 * event time.
 */
package com.evroren.ott.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.evroren.ott.R
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem

import java.util.Locale

/** Logo/poster grid + detail rows, with optional rating + subtitle + favourite star. */
class ContentAdapter(
    private val onClick: (position: Int) -> Unit,
    private val onLongClick: (position: Int) -> Unit,
) : RecyclerView.Adapter<ContentAdapter.VH>() {

    enum class Style { LOGO, POSTER }

    /**
     * getItemViewType reads this for every position, so all rows share one style at a time.
     */
    var style: Style = Style.LOGO
    /**
     * When this returns null, the subtitle line is hidden. An empty string still shows the line.
     */
    var subtitle: ((MediaItem) -> String?)? = null
    var showFavStar: Boolean = true
    var onFocus: ((position: Int) -> Unit)? = null
    /** Dark-text-on-white focused-tile look (poster style only). */
    var whiteFocus: Boolean = false

    private var items: List<MediaItem> = emptyList()

    fun submit(list: List<MediaItem>, newStyle: Style) {
        items = list
        style = newStyle
        notifyDataSetChanged()
    }

    /**
     * The enum ordinal is used as the view type: LOGO is 0 and POSTER is 1.
     */
    override fun getItemViewType(position: Int) = style.ordinal

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.ivLogo)
        val name: TextView = v.findViewById(R.id.tvName)
        val sub: TextView = v.findViewById(R.id.tvSub)
        val fav: ImageView = v.findViewById(R.id.ivFav)
        /**
         * This is null when the inflated layout has no rating view, and then the badge step is
         * skipped.
         */
        val rating: TextView? = v.findViewById(R.id.tvRating) // not present in every layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == Style.POSTER.ordinal) R.layout.item_poster_grid else R.layout.item_content
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // whiteFocus is checked only here, when a holder is created. Holders built earlier keep
        // their old background.
        v.background = if (whiteFocus && viewType == Style.POSTER.ordinal) {
            ContextCompat.getDrawable(parent.context, R.drawable.episode_card_bg)
        } else {
            Ui.cardBg(parent.context)
        }
        Ui.focusZoom(v)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        holder.name.text = item.name
        // Text colour is taken from the current focus, so a focused tile that is rebound keeps its
        // focused colour. The size is applied only in this mode.
        if (whiteFocus && style == Style.POSTER) {
            holder.name.textSize = 15f
            holder.name.setTextColor(if (holder.itemView.hasFocus()) 0xFF15181D.toInt() else 0xFFFFFFFF.toInt())
        }
        holder.fav.visibility =
            if (showFavStar && Library.isFavourite(holder.itemView.context, item)) View.VISIBLE else View.GONE

        // Rating badge, only for a positive numeric rating
        holder.rating?.let {
            // Worked cases: "8" becomes 8.0 and shows "8.0", while "0", "-1", "N/A" or null hide
            // the badge.
            val r = item.rating?.toDoubleOrNull()?.takeIf { v -> v > 0 }
            it.visibility = if (r != null) View.VISIBLE else View.GONE
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            it.text = r?.let { v -> String.format(Locale.US, "%.1f", v) }
        }

        // Optional subtitle line under the name.
        val sub = subtitle?.invoke(item)
        // The text is still set while the line is hidden, so a null subtitle clears text left by
        // an earlier item.
        holder.sub.visibility = if (sub == null) View.GONE else View.VISIBLE
        holder.sub.text = sub

        holder.logo.apply {
            load(item.logo) {
                placeholder(R.drawable.ic_placeholder)
                error(R.drawable.ic_placeholder)
                fallback(R.drawable.ic_placeholder)
            }
        }

        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION while the holder is being removed or before a
            // data change is laid out, and then the click is dropped.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                onClick(pos)
            }
        }
        holder.itemView.setOnLongClickListener {
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                onLongClick(pos)
            }
            // Consuming the long press stops a click firing after it.
            true
        }
        // The focused tile scales to 1.06 and back to 1 over 120 ms.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f)
                .setDuration(120).start()
            // This colour switch mirrors the bind-time choice, keeping the name readable as focus
            // moves.
            if (whiteFocus && style == Style.POSTER) {
                holder.name.setTextColor(if (hasFocus) 0xFF15181D.toInt() else 0xFFFFFFFF.toInt())
            }
            val pos = holder.bindingAdapterPosition
            // onFocus is optional. When it is null, focus changes report nothing.
            if (hasFocus && pos != RecyclerView.NO_POSITION) onFocus?.invoke(pos)
        }
    }

    override fun getItemCount(): Int = items.size
}
