/*
 * Builds a one-column list of live channels in code and loads them in a lifecycle coroutine
 * through Lists.items. Each row's guide is fetched lazily: binding a row with no entry in guide
 * calls fetch, which stores the result and rebinds only that row. The maps guide and loading, and
 * the list channels, are read and written only on the main thread, so they need no locking.
 * Binding then filters that guide slice against the clock to choose the programme on now, the one
 * after it and the progress percentage.
 */
package com.evroren.ott.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Section
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Every live channel with the programme on now and the next one; OK plays the channel. */
class OnNowActivity : BaseActivity() {

    /**
     * Set in onCreate before any coroutine or row uses it.
     */
    private lateinit var source: ContentSource
    private lateinit var tvStatus: TextView
    /**
     * Replaced once when loading succeeds, so adapter positions index into this list.
     */
    private var channels: List<MediaItem> = emptyList()
    /** Each channel's guide slice by key, fetched when its row is first shown. */
    private val guide = HashMap<String, List<EpgEntry>>()
    /**
     * Keys whose fetch has started; nothing ever removes them, so together with guide each channel
     * is asked for at most once per screen.
     */
    private val loading = HashSet<String>()
    private val rows = OnNowAdapter()
    /**
     * Lazy so the user's 12- or 24-hour time format is read from the context on first bind, after
     * the activity is attached.
     */
    private val timeFormat by lazy { DateFormat.getTimeFormat(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a source, onCreate stops here and sets no content view.
        source = requireSource() ?: return
        // One dp as returned by Ui.dp, multiplied below for each padding.
        val dp = Ui.dp(this, 1f)
        tvStatus = TextView(this).apply {
            textSize = 22f
            setTextColor(getColor(R.color.text))
            setPadding(dp * 24, dp * 16, dp * 24, dp * 8)
            setText(R.string.loading)
        }
        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@OnNowActivity)
            adapter = rows
            // With no animator, a notifyItemChanged from a guide arrival rebinds the row in place
            // instead of running a change animation.
            itemAnimator = null
            setPadding(dp * 16, 0, dp * 16, dp * 16)
            // Lets rows scroll through the bottom padding instead of being cut off at it.
            clipToPadding = false
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.screen_bg)
            addView(tvStatus)
            // Height 0 with weight 1 gives the list all the height left under the status line.
            addView(rv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        // Tied to the activity's lifecycle, so the load is cancelled if the screen is destroyed
        // first.
        lifecycleScope.launch {
            try {
                // The Live screen's "All channels": adult ones hidden while locked, in the "live" order.
                channels = Lists.items(this@OnNowActivity, source, Section.LIVE, Category(Lists.ALL, "All channels"))
                tvStatus.text = if (channels.isEmpty()) "No channels" else "On now"
                rows.notifyDataSetChanged()
                rv.focusPosition(0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The list stays empty; only the status line shows the failure.
                tvStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    /** Fetches a channel's guide once; a failure counts as no guide data. */
    private fun fetch(ch: MediaItem) {
        // The check order matters: loading.add is last, so a key is recorded only when a fetch
        // really launches; without guide support rows keep empty programme fields.
        if (!source.supportsEpg || ch.key in guide || !loading.add(ch.key)) return
        // Dispatched, not immediate: this runs from onBindViewHolder, in the middle of a layout.
        lifecycleScope.launch(Dispatchers.Main) {
            // Any failure stores an empty list, which still counts as fetched, so that channel is
            // not asked again on this screen.
            guide[ch.key] = try { source.epg(ch, 3) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
            // Looks the row up by key when the answer arrives; if no channel has that key, nothing
            // is rebound.
            val pos = channels.indexOfFirst { it.key == ch.key }
            if (pos >= 0) rows.notifyItemChanged(pos)
        }
    }

    private fun fmt(t: Long): String = timeFormat.format(Date(t))

    private inner class OnNowAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_on_now, parent, false).apply {
                // Made focusable so the remote's D-pad can move between rows.
                isFocusable = true
                background = Ui.rowBg(parent.context, accent)
            })

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val ch = channels[position]
            val v = holder.itemView
            // The number is prefixed only when positive: num 5 and name "News" give "5  News".
            v.findViewById<TextView>(R.id.tvChannel).text = (if (ch.num > 0) "${ch.num}  " else "") + ch.name
            val now = System.currentTimeMillis()
            // Finished entries are dropped; the first left is on now only if it has started.
            val entries = guide[ch.key]?.filter { it.end > now } ?: emptyList<EpgEntry>().also { fetch(ch) }
            // If the first unfinished entry starts at 20:00 and it is now 19:50, nothing is on now
            // and that entry becomes next.
            val current = entries.firstOrNull()?.takeIf { it.start <= now }
            // Compared by identity, so with no current programme the first entry is next;
            // otherwise it is the second.
            val next = entries.firstOrNull { it !== current }
            v.findViewById<TextView>(R.id.tvNow).text = current?.title ?: ""
            v.findViewById<TextView>(R.id.tvDetail).text = current?.let {
                "${fmt(it.start)} – ${fmt(it.end)}   ${((now - it.start) * 100 / (it.end - it.start).coerceAtLeast(1))}%"
            } ?: ""
            v.findViewById<TextView>(R.id.tvNext).text = next?.let { "Next  ${fmt(it.start)}   ${it.title}" } ?: ""
            // Uses the holder's position at click time rather than the position captured at bind.
            v.setOnClickListener { play(source, channels, holder.bindingAdapterPosition) }
        }

        override fun getItemCount() = channels.size
    }
}
