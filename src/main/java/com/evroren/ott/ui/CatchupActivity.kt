/*
 * Runs a three-level catch-up browser for a remote: a list of categories, the catch-up channels in
 * the chosen category, and a guide of past recordings for the focused channel. On start it loads
 * the categories and opens the first one. Opening a category loads its channels. Focusing a
 * channel fetches that channel's archive after a short pause and caches it by channel key, and
 * showArchive turns the archive into day headers and recording rows. dispatchKeyEvent and the Back
 * callback move focus between the three lists using the shared fields currentCat, channel,
 * focusedChannel and wantProgrammes. Clicking a recording builds a one-item queue and plays it.
 */
package com.evroren.ott.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.CatchupBanner
import com.evroren.ott.data.CatchupEntry
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Section
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CatchupActivity : BaseActivity() {

    private lateinit var source: ContentSource
    private var categories: List<Category> = emptyList()
    private var channels: List<MediaItem> = emptyList()
    /**
     * Stays -1 until a category has been opened; focusCategories treats that as position 0.
     */
    private var currentCat = -1
    /** Channel list position to restore focus to when returning from the guide. */
    private var focusedChannel = -1
    /** The channel whose archive is on screen, if any. */
    private var channel: MediaItem? = null

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvProgrammes: RecyclerView
    private lateinit var tvHeader: TextView
    private lateinit var tvChannelsEmpty: TextView
    private lateinit var tvChannelTitle: TextView
    private lateinit var tvProgStatus: TextView
    private lateinit var tvProgDesc: TextView
    private lateinit var btnSort: Button

    /**
     * Cancelled each time a category opens, so a slower earlier load cannot overwrite the channels
     * of the newer one.
     */
    private var loadJob: Job? = null
    /**
     * Cancelled on every channel change, so only the archive of the last focused channel is
     * fetched and shown.
     */
    private var archiveJob: Job? = null
    /** Set when a D-pad Right asks for the guide to take focus while the
     *  recordings are still loading, so it is claimed the moment they arrive. */
    private var wantProgrammes = false

    /**
     * Holds each fetched archive by channel key for the life of this activity, so focusing a
     * channel again shows it at once, with no delay and no fetch.
     */
    private val archiveCache = HashMap<String, List<CatchupEntry>>()
    private val timeFormat by lazy { DateFormat.getTimeFormat(this) }
    /**
     * Formats as abbreviated weekday, day of month and abbreviated month, in the device locale;
     * used for days other than today and yesterday.
     */
    private val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())

    private val catAdapter = TextListAdapter({ accent }, { openCategory(it, true) })
    /**
     * Focus on a channel row goes to onChannelFocus and the third callback hands focus to the
     * guide; the last callback does nothing.
     */
    private val channelAdapter = ChannelAdapter(
        { accent },
        { onChannelFocus(it) },
        { focusProgrammes() },
        { },
    )
    /** The single list under the guide: day headers and recording rows, so
     *  CH+ and CH- can jump whole days rather than crawl there. */
    private val rows = RowAdapter()

    /**
     * getItemViewType maps Header to view type 0 and Prog to 1.
     */
    private sealed class Row {
        class Header(val label: String) : Row()
        class Prog(val entry: CatchupEntry) : Row()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a source, onCreate stops here, before the layout is even set.
        source = requireSource() ?: return
        setContentView(R.layout.activity_catchup)

        rvCategories = findViewById(R.id.rvCategories)
        rvChannels = findViewById(R.id.rvChannels)
        rvProgrammes = findViewById(R.id.rvProgrammes)
        tvHeader = findViewById(R.id.tvHeader)
        tvChannelsEmpty = findViewById(R.id.tvChannelsEmpty)
        tvChannelTitle = findViewById(R.id.tvChannelTitle)
        tvProgStatus = findViewById(R.id.tvProgStatus)
        tvProgDesc = findViewById(R.id.tvProgDesc)
        btnSort = findViewById(R.id.btnSort)

        // setup clears the item animator, so the full rebinds from submit appear without
        // animation.
        setup(rvCategories, EdgeLockLayoutManager(this, RecyclerView.VERTICAL, false), catAdapter)
        setup(rvChannels, EdgeLockLayoutManager(this), channelAdapter)
        setup(rvProgrammes, LinearLayoutManager(this), rows)

        findViewById<Button>(R.id.btnSearch).apply {
            background = Ui.buttonBg(this@CatchupActivity, accent)
            setOnClickListener {
                startActivity(Intent(this@CatchupActivity, SearchActivity::class.java)
                    .putExtra("section", "CATCHUP"))
            }
        }
        btnSort.apply {
            background = Ui.buttonBg(this@CatchupActivity, accent)
            text = "Sort: ${Sorting.get(this@CatchupActivity, "catchup").label}"
            setOnClickListener {
                // Reopens with focusChannels false, so the re-sorted list loads without taking
                // focus from the Sort button.
                Sorting.pick(this@CatchupActivity, "catchup") {
                    text = "Sort: ${Sorting.get(this@CatchupActivity, "catchup").label}"
                    // Reload the open category so the new order applies.
                    if (currentCat >= 0) openCategory(currentCat, false)
                }
            }
        }
        // Back steps back through the level we are on: the guide to the
        // channels, channels to the categories, categories out of the section.
        // Search and Sort are off that ladder, so Back from them goes straight
        // to the categories rather than closing the section.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    rvProgrammes.hasFocus() -> focusChannel()
                    rvChannels.hasFocus() -> focusCategories()
                    btnSort.hasFocus() || findViewById<Button>(R.id.btnSearch).hasFocus() -> focusCategories()
                    else -> finish()
                }
            }
        })

        // The Back callback is already registered at this point, so Back still closes the section
        // when catch up is unavailable.
        if (!source.supportsCatchup) {
            tvHeader.text = "Catch up needs a username and password login"
            return
        }

        lifecycleScope.launch {
            try {
                tvHeader.setText(R.string.loading)
                categories = Lists.catchupCategories(source)
                catAdapter.submit(categories.map { Lists.label(this@CatchupActivity, it) })
                tvHeader.text = "Catch up"
                // With a single category, check up front whether it has any
                // channels at all.
                if (categories.size <= 1) {
                    // With one category, its channels are fetched here and fetched again in
                    // openCategory. An empty result, or no categories at all, shows the message
                    // and nothing is opened.
                    if (categories.isEmpty() || Lists.catchupChannels(this@CatchupActivity, source, categories.first()).isEmpty()) {
                        tvChannelsEmpty.visibility = View.VISIBLE
                        tvChannelsEmpty.text = "None of your channels have catch up."
                        return@launch
                    }
                }
                openCategory(0, false)
                // Categories get focus first.
                rvCategories.focusPosition(0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tvHeader.text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    private fun setup(rv: RecyclerView, lm: RecyclerView.LayoutManager, a: RecyclerView.Adapter<*>) {
        rv.layoutManager = lm
        rv.adapter = a
        rv.itemAnimator = null
    }

    private fun focusCategories() {
        rvCategories.focusPosition(currentCat.coerceAtLeast(0))
    }

    /** Back lands on the channel the guide was showing, not the top of the list. */
    private fun focusChannel() {
        if (channels.isEmpty()) { focusCategories(); return }
        // Matches the on-screen channel by key first. focusedChannel is used when that channel is
        // not in the current list, for example after a category switch, and 0 when neither
        // matches.
        val byIdentity = channels.indexOfFirst { it.key == channel?.key }
        val pos = when {
            byIdentity >= 0 -> byIdentity
            focusedChannel in channels.indices -> focusedChannel
            else -> 0
        }
        rvChannels.focusPosition(pos)
    }

    /** Right from the channels lands on a programme, not an inert header. */
    private fun focusProgrammes() {
        val pos = rows.firstProgramme()
        if (pos >= 0) {
            rvProgrammes.focusPosition(pos)
            wantProgrammes = false
        } else {
            // The recordings are still loading; claim focus when they land.
            wantProgrammes = archiveJob?.isActive == true
        }
    }

    /** In the guide, CH+/CH-, page and rewind/fast-forward keys jump a day,
     *  and Up and Down skip the day headers. Left and Right move between the
     *  categories, the channels and the guide. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-ups pass straight through.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val inCategories = rvCategories.hasFocus()
        val inChannels = rvChannels.hasFocus()
        val inGuide = rvProgrammes.hasFocus()

        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (inGuide) {
                    // Down the list means older, because the guide runs newest first. With rows
                    // [Today header, rec, rec, Yesterday header, rec] and focus on row 1, a
                    // forward key makes dayJump find the header at 3 and focus row 4.
                    val forward = event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                        event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                        event.keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    val target = rows.dayJump(currentRow(), if (forward) 1 else -1)
                    if (target >= 0) rvProgrammes.focusPosition(target)
                    // The key is consumed even when there is no target, so focus stays put instead
                    // of moving by default.
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (inGuide) {
                    // At either end nextProgramme returns -1; the event is still consumed, so
                    // focus never lands on a header.
                    val target = rows.nextProgramme(currentRow(),
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1)
                    if (target >= 0) rvProgrammes.focusPosition(target)
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    // Act once per press; held repeats are swallowed.
                    inCategories -> {
                        if (event.repeatCount == 0 && channels.isNotEmpty()) focusChannel()
                        return true
                    }
                    inChannels -> {
                        if (event.repeatCount == 0) focusProgrammes()
                        return true
                    }
                    // Right in the guide is swallowed so focus cannot leave the guide sideways.
                    inGuide -> return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when {
                    inGuide -> {
                        if (event.repeatCount == 0) focusChannel()
                        return true
                    }
                    inChannels -> {
                        if (event.repeatCount == 0) focusCategories()
                        return true
                    }
                    inCategories -> return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** The guide row focus is on, or -1 if nothing in it is focused. */
    private fun currentRow(): Int =
        rvProgrammes.focusedChild?.let { rvProgrammes.getChildAdapterPosition(it) } ?: -1

    private fun openCategory(pos: Int, focusChannels: Boolean) {
        val cat = categories.getOrNull(pos) ?: return
        // When unlock reports back, the labels are resubmitted with the current selection and the
        // same open is tried again.
        if (Lists.isLocked(this, cat)) {
            Ui.unlockAdult(this) { catAdapter.submit(categories.map { Lists.label(this, it) }, currentCat); openCategory(pos, focusChannels) }
            return
        }
        currentCat = pos
        catAdapter.select(pos)
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                // The key is read before channels is replaced, so the previous channel can be
                // found in the new list.
                val keepKey = channel?.key
                channels = Lists.catchupChannels(this@CatchupActivity, source, cat)
                channelAdapter.submit(channels)
                tvHeader.text = "Catch up: ${cat.name} (${channels.size})"
                tvChannelsEmpty.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
                tvChannelsEmpty.text = "No catch up channels here."
                // Stay on the channel the guide was showing if it is in this
                // category, otherwise start at the top.
                val keep = channels.indexOfFirst { it.key == keepKey }.coerceAtLeast(0)
                rvChannels.scrollToPosition(keep)
                if (focusChannels && channels.isNotEmpty()) rvChannels.focusPosition(keep)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tvHeader.text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    private fun onChannelFocus(pos: Int) {
        // Recorded even when the channel is unchanged, so focusChannel can fall back to the last
        // row touched.
        focusedChannel = pos
        val c = channels.getOrNull(pos) ?: return
        // Refocusing the channel already shown does nothing more, so the guide is not cleared and
        // reloaded.
        if (channel?.key == c.key) return
        channel = c
        wantProgrammes = false
        tvChannelTitle.text =
            "${if (c.num > 0) "${c.num}  " else ""}${c.name}   (${c.archiveDays} day${if (c.archiveDays == 1) "" else "s"})"
        // Cleared first, so the previous channel's recordings never sit under the new title while
        // loading.
        rows.submit(emptyList())
        tvProgDesc.text = ""

        archiveJob?.cancel()
        // On a cache hit the return skips both the loading text and the delay; showArchive sets
        // the status itself.
        archiveCache[c.key]?.let { showArchive(it); return }
        tvProgStatus.text = "Loading recordings…"
        // Let focus settle first, so scrolling past channels does not fetch
        // each one's archive.
        archiveJob = lifecycleScope.launch {
            // A new channel focus within 300 ms cancels the job during this delay, so the fetch
            // never starts.
            delay(300)
            try {
                val entries = source.archive(c)
                // The result is cached even if focus has moved on, and shown only if this channel
                // is still the one on screen.
                archiveCache[c.key] = entries
                if (channel?.key == c.key) showArchive(entries)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tvProgStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    /**
     * Start of the day containing t, in the default time zone.
     */
    private fun midnight(t: Long): Long = Calendar.getInstance().run {
        timeInMillis = t
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        timeInMillis
    }

    private fun dayLabel(day: Long): String {
        val today = midnight(System.currentTimeMillis())
        // Twelve hours before today's midnight always falls in the previous calendar day, even on
        // days that are 23 or 25 hours long, so taking its midnight gives yesterday's start.
        val yesterday = midnight(today - 12L * 3_600_000)
        return when (day) {
            today -> "Today"
            yesterday -> "Yesterday"
            else -> dayFormat.format(Date(day))
        }
    }

    private fun showArchive(entries: List<CatchupEntry>) {
        val now = System.currentTimeMillis()
        // Only programmes that have already started.
        val finished = entries.filter { it.start < now }.sortedByDescending { it.start }

        val out = ArrayList<Row>()
        var day = -1L
        for (e in finished) {
            val d = midnight(e.start)
            // A header is added whenever the local day changes. With starts on today, today and
            // yesterday this gives Header, Prog, Prog, Header, Prog.
            if (d != day) { out.add(Row.Header(dayLabel(d))); day = d }
            out.add(Row.Prog(e))
        }
        rows.submit(out)
        // Each new archive starts at the newest recording, not at the previous channel's scroll
        // offset.
        rvProgrammes.scrollToPosition(0)
        tvProgStatus.text = if (finished.isEmpty()) "No recordings available for this channel yet."
            else "${finished.size} recordings, newest first. OK plays; CH+/CH- jumps a day; Left goes back."

        // A D-pad Right from the channels was waiting on this.
        if (wantProgrammes) focusProgrammes()
    }

    private fun onProgrammeFocus(e: CatchupEntry) {
        // Example line: "Today  ·  start – end" in the device time format, with the description on
        // a second line only if it is not blank.
        tvProgDesc.text = "${dayLabel(midnight(e.start))}  ·  ${timeFormat.format(Date(e.start))} – " +
            "${timeFormat.format(Date(e.end))}" + (if (e.description.isNotBlank()) "\n${e.description}" else "")
    }

    private fun playProgramme(e: CatchupEntry) {
        val ch = channel ?: return
        // Nothing plays if the source cannot build a catch-up URL for this channel and entry.
        val url = source.catchupUrl(ch, e) ?: return
        // The id combines channel id and start time, so different recordings of one channel get
        // different ids.
        val item = MediaItem(
            "catchup:${ch.id}:${e.start}",
            "${ch.name}: ${e.title}",
            ch.logo,
            url,
            Section.LIVE,   // a recording plays like any live stream
        )
        // Stored on the shared PlaybackQueue before play is called, with the programme's title,
        // description and times.
        PlaybackQueue.catchup = CatchupBanner(ch.name, ch.logo, e.title, e.description, e.start, e.end)
        play(null, listOf(item), 0, Players.Kind.CATCHUP)
    }

    /** The guide as one flat list. */
    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<Row> = emptyList()

        /**
         * Every submit replaces the list and rebinds every row.
         */
        fun submit(list: List<Row>) { items = list; notifyDataSetChanged() }

        /** First actual recording, for handing focus to it. */
        fun firstProgramme(): Int = items.indexOfFirst { it is Row.Prog }

        /** The next recording in a direction, skipping the day headers. */
        fun nextProgramme(from: Int, dir: Int): Int {
            var i = from + dir
            while (i in items.indices) {
                if (items[i] is Row.Prog) return i
                i += dir
            }
            return -1
        }

        /** First recording of the next (+1) or previous (-1) day, or -1 if there is none. */
        fun dayJump(from: Int, dir: Int): Int {
            // With no valid focused row, for example -1, the jump goes to the first recording.
            val here = from.takeIf { it in items.indices }
                ?: return firstProgramme()
            // The current day's own header is at or before us.
            val current = (here downTo 0).firstOrNull { items[it] is Row.Header } ?: -1
            // Forward looks for the next header after here. Backward skips the current day's
            // header and looks for the one before it. With [H0, P1, P2, H3, P4] and here 4,
            // current is 3, backward finds 0 and returns 1.
            val target = if (dir > 0) {
                (here + 1 until items.size).firstOrNull { items[it] is Row.Header } ?: -1
            } else {
                (current - 1 downTo 0).firstOrNull { items[it] is Row.Header } ?: -1
            }
            if (target !in items.indices) return -1
            return nextProgramme(target, 1)
        }

        override fun getItemViewType(position: Int) =
            if (items[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val tv = Ui.listHeader(parent.context, accent)
                return object : RecyclerView.ViewHolder(tv) {}
            }
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_programme, parent, false)
            v.background = Ui.rowBg(parent.context, accent)
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is Row.Header -> (holder.itemView as TextView).text = item.label
                is Row.Prog -> {
                    val v = holder.itemView
                    v.findViewById<TextView>(R.id.tvTime).text =
                        "${timeFormat.format(Date(item.entry.start))} – ${timeFormat.format(Date(item.entry.end))}"
                    v.findViewById<TextView>(R.id.tvTitle).text = item.entry.title
                    // Listeners are set again on every bind, so a recycled row always acts on the
                    // entry it now shows.
                    v.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onProgrammeFocus(item.entry) }
                    v.setOnClickListener { playProgramme(item.entry) }
                }
            }
        }

        override fun getItemCount() = items.size

    }
}
