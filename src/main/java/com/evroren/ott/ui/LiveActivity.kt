/*
 * A live TV screen: picking a category on the left loads that group's channels into a strip,
 * focusing a channel shows its guide and starts a delayed preview, and clicking goes fullscreen or
 * hands the stream to an external player. The screen's state is shared through currentCat,
 * channels, focusedChannel, lastCat, lastRow and playingCat. Back handling, the long-back jump,
 * history picks and number entry all read this state to decide where to put the strip.
 * openCategory is the only path that fills channels, and callers that need the new list pass a
 * `then` callback that runs once it is submitted. dispatchKeyEvent handles keys in a fixed order:
 * held back, then playback keys, number entry, wraparound at the list ends, left moves and the
 * menu-key favourite toggle.
 */
package com.evroren.ott.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Section
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LiveActivity : BaseActivity() {
    internal lateinit var source: ContentSource
    internal var categories: List<Category> = emptyList()
    internal var channels: List<MediaItem> = emptyList()
    /**
     * Index into categories of the open group. It is -1 until the first category opens, which is
     * why focus calls coerce it to 0.
     */
    internal var currentCat = -1
    private var loadJob: Job? = null
    private var previewJob: Job? = null
    private var infoJob: Job? = null
    /**
     * Last focused row in channels, or -1 before any focus. It is not reset when channels is
     * replaced, so readers check it against channels.indices or go through getOrNull.
     */
    internal var focusedChannel = -1
    /**
     * Category index that playback was last started from in the strip. jumpToPlaying tries to
     * reopen it first.
     */
    private var playingCat = -1
    /**
     * Guide entries per channel key. A failed fetch stores an empty list too, so showInfo serves
     * that from the cache instead of fetching again.
     */
    internal val epgCache = HashMap<String, List<EpgEntry>>()

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var channelPanel: View
    private lateinit var tvChannelsEmpty: TextView
    private lateinit var tvHeader: TextView
    private lateinit var tvInfoChannel: TextView
    private lateinit var tvInfoNow: TextView
    private lateinit var tvInfoDesc: TextView
    private lateinit var tvInfoNext: TextView
    private lateinit var progressNow: ProgressBar
    private lateinit var btnFav: Button
    private lateinit var playback: LivePlayback

    /**
     * The accent is read through a lambda each time it is needed, and a click opens the category
     * at that position.
     */
    private val catAdapter = TextListAdapter({ accent }) { openCategory(it) }
    /**
     * The favourite callback returns from the lambda when the position no longer maps to a
     * channel, for example after the list was replaced.
     */
    private val channelAdapter = ChannelAdapter({ accent }, { onChannelFocus(it) }, { onChannelClick(it) }, { toggleFav(channels.getOrNull(it) ?: return@ChannelAdapter) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no source, onCreate stops here with nothing else set up, so onStart, onStop
        // and dispatchKeyEvent check isInitialized before touching playback or the lists.
        source = requireSource() ?: return
        setContentView(R.layout.activity_live)

        rvCategories = findViewById(R.id.rvCategories)
        rvChannels = findViewById(R.id.rvChannels)
        channelPanel = findViewById(R.id.channelPanel)
        tvChannelsEmpty = findViewById(R.id.tvChannelsEmpty)
        tvHeader = findViewById(R.id.tvHeader)

        tvInfoChannel = findViewById(R.id.tvInfoChannel)
        tvInfoNow = findViewById(R.id.tvInfoNow)
        tvInfoDesc = findViewById(R.id.tvInfoDesc)
        tvInfoNext = findViewById(R.id.tvInfoNext)
        progressNow = findViewById(R.id.progressNow)
        btnFav = findViewById(R.id.btnFav)
        progressNow.progressTintList = ColorStateList.valueOf(Ui.lighten(accent, 0.25f))

        // Piled against the edge: leftmost / rightmost hold still instead of snapping.
        rvCategories.layoutManager = EdgeLockLayoutManager(this)
        rvCategories.adapter = catAdapter
        // With no item animator, rows do not run change animations when a list is resubmitted or a
        // favourite row is refreshed.
        rvCategories.itemAnimator = null
        // Channel list keeps the focused row centred.
        rvChannels.layoutManager = CenterLockLayoutManager(this)
        rvChannels.adapter = channelAdapter
        rvChannels.itemAnimator = null

        // The trailing lambda is given the channel now playing and marks its row in the strip by
        // key.
        playback = LivePlayback(
            this, findViewById(R.id.previewPlayer), findViewById(R.id.fullPlayer),
            findViewById(R.id.channelBanner), findViewById(R.id.tvPreviewHint), source, Players.Kind.LIVE
        ) { channelAdapter.setPlaying(it.key) }
        // A channel picked from playback history reopens its group and continues from there,
        // through jumpTo.
        playback.onHistoryPick = { jumpTo(it) }
        // The autoplay cover goes up at once. openCategory lowers it after the first channel
        // starts, when the group is empty, or when loading fails; loadCategories also lowers it on
        // failure.
        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) playback.cover(true)

        findViewById<Button>(R.id.btnSearch).background = Ui.buttonBg(this, accent)
        btnFav.background = Ui.buttonBg(this, accent)
        findViewById<Button>(R.id.btnSort).apply {
            background = Ui.buttonBg(this@LiveActivity, accent)
            // The button label shows the stored sort choice for the "live" section and is
            // rewritten after each pick.
            text = "Sort: ${Sorting.get(this@LiveActivity, "live").label}"
            setOnClickListener {
                Sorting.pick(this@LiveActivity, "live") {
                    text = "Sort: ${Sorting.get(this@LiveActivity, "live").label}"
                    // Order changed, keep the channel you're on focused.
                    val keep = channels.getOrNull(focusedChannel) ?: playback.current
                    val key = keep?.key
                    // The category is reopened around the focused channel's key, or the playing
                    // channel's key if nothing is focused.
                    lifecycleScope.launch { openCategoryForKey(key ?: "") }
                }
            }
        }
        findViewById<Button>(R.id.btnSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java).putExtra("section", "LIVE"))
        }
        findViewById<TextView>(R.id.tvHint).let { hint ->
            val original = hint.text
            // While started, the hint shows refresh progress or failure (else the text it had when
            // created), and a new guide version drops the guide cache.
            lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { startHintCollectors(hint, original, this@LiveActivity) } }
        }

        // With no channel focused, this falls back to the playing channel; with neither, it does
        // nothing.
        btnFav.setOnClickListener { (channels.getOrNull(focusedChannel) ?: playback.current)?.let(::toggleFav) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // When playback consumes back itself, focus returns to the strip at the
                    // playing row if that channel is in the current list, otherwise at the last
                    // focused row (at least 0).
                    playback.onBack() -> {
                        val i = playingIndex()
                        // Restored into the strip at the playing channel, not wherever focus wandered.
                        focusChannel(if (i >= 0) i else focusedChannel.coerceAtLeast(0))
                    }
                    // With focus on neither list (for example on a button), back returns to the
                    // strip.
                    !rvChannels.hasFocus() && !rvCategories.hasFocus() -> backToChannels()
                    // From the strip, back moves to the category list; from the category list, it
                    // closes the screen.
                    rvChannels.hasFocus() -> rvCategories.focusPosition(currentCat.coerceAtLeast(0))
                    else -> finish()
                }
            }
        })
        loadCategories()
    }

    /**
     * Playback is resumed only if onCreate got far enough to create it.
     */
    override fun onStart() { super.onStart(); if (::playback.isInitialized) playback.resume() }

    /**
     * The pending preview is cancelled so its delayed play cannot fire while the screen is
     * stopped.
     */
    override fun onStop() { super.onStop(); previewJob?.cancel(); if (::playback.isInitialized) playback.stop() }

    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                tvHeader.setText(R.string.loading)
                // Categories are fetched inside the coroutine, and the header shows loading text
                // until they arrive.
                categories = Lists.categories(source, Section.LIVE, true)
                catAdapter.submit(categories.map { Lists.label(this@LiveActivity, it) })
                tvHeader.setText(R.string.nav_live)
                // Land on whatever you were channel-surfing last; nothing recent, the first group.
                val landing = categories.indexOfFirst { it.id == "__recent" }.coerceAtLeast(0)
                rvCategories.scrollToPosition(0)
                // resumeLast lets this first open start the first channel as a preview when
                // nothing is playing yet.
                openCategory(landing, autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false), resumeLast = true)
            } catch (ce: CancellationException) { throw ce } catch (e: Exception) { playback.cover(false); tvHeader.text = getString(R.string.err_load, e.message ?: "unknown error") }
        }
    }

    /** @param focusRow which channel row to put the strip on, or -1 for the top. */
    internal fun openCategory(pos: Int, autoplay: Boolean = false, resumeLast: Boolean = false, focusRow: Int = -1, then: (() -> Unit)? = null) {
        // A position outside categories is ignored.
        val category = categories.getOrNull(pos) ?: return
        // A locked group asks to unlock first. On success the labels are resubmitted with the
        // current selection kept, then the group is reopened with the default arguments.
        if (Lists.isLocked(this, category)) {
            Ui.unlockAdult(this) {
                catAdapter.submit(categories.map { Lists.label(this@LiveActivity, it) }, currentCat)
                openCategory(pos)
            }
            return
        }
        // The selection moves before the channels load, so the highlight follows the key press at
        // once.
        currentCat = pos
        catAdapter.select(pos)
        // Any earlier load is cancelled so a slower request for a previous group cannot overwrite
        // channels after this one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                tvHeader.text = "${category.name} (loading…)"
                channels = Lists.items(this@LiveActivity, source, Section.LIVE, category)
                channelAdapter.submit(channels)
                // The list is new, so the playing channel is marked again by key.
                playback.current?.let { channelAdapter.setPlaying(it.key) }
                tvHeader.text = "${category.name} (${channels.size})"
                tvChannelsEmpty.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
                tvChannelsEmpty.text = Lists.emptyText(category)
                // An out-of-range focusRow, including the default -1, puts the strip on row 0.
                val row = if (focusRow in channels.indices) focusRow else 0
                showChannels(row)
                // `then` runs after the strip is shown, so it sees the new channels and can move
                // focus within them.
                then?.invoke()
                // Empty group: back to the categories with the empty message up, and no autoplay
                // cover left over it.
                if (channels.isEmpty()) { if (autoplay) playback.cover(false); rvCategories.focusPosition(pos); return@launch }
                when {
                    // Autoplay clicks the first channel, which plays it fullscreen or sends it to
                    // an external player, then lowers the cover.
                    autoplay -> { onChannelClick(0); playback.cover(false) }
                    // Only starts a preview of the first channel when nothing is playing, so a
                    // channel carried over from before keeps running.
                    resumeLast && playback.current == null -> playback.play(channels, 0)
                }
            } catch (ce: CancellationException) { throw ce } catch (e: Exception) { playback.cover(false); tvHeader.text = getString(R.string.err_load, e.message ?: "unknown error") }
        }
    }

    private fun showChannels(row: Int = 0) {
        // The panel slides in from 40 dp to the left only when it is not already visible; a
        // visible panel is just scrolled.
        if (channelPanel.visibility != View.VISIBLE) {
            channelPanel.translationX = -Ui.dp(this, 40f).toFloat()
            channelPanel.alpha = 0f
            channelPanel.visibility = View.VISIBLE
            channelPanel.animate().translationX(0f).alpha(1f).setDuration(180).start()
        }
        rvChannels.scrollToPosition(row)
        // On an empty list, focus is left for the caller to place.
        if (channels.isNotEmpty()) focusChannel(row)
    }

    private fun hideChannels() {
        // The panel becomes INVISIBLE rather than GONE once the animation ends, so the layout
        // keeps its space.
        channelPanel.animate().translationX(-Ui.dp(this, 40f).toFloat()).alpha(0f).setDuration(150)
            .withEndAction { channelPanel.visibility = View.INVISIBLE }.start()
        rvCategories.focusPosition(currentCat.coerceAtLeast(0))
    }

    private fun focusChannel(pos: Int) = rvChannels.focusPosition(pos)

    /** A channel picked from history: open its category, strip on it, preview it. */
    private fun jumpTo(ch: MediaItem) {
        // Its own category first; failing that, All TV.
        val cat = categories.indexOfFirst { it.id == ch.categoryId }.takeIf { it >= 0 }
            ?: categories.indexOfFirst { it.id == "__all" }
        // Neither the channel's own group nor "__all" exists, so there is nowhere to jump.
        if (cat < 0) return
        openCategory(cat, then = {
            val row = channels.indexOfFirst { it.key == ch.key }
            if (row >= 0) {
                focusChannel(row)
                // lastCat and lastRow are recorded so back from outside the lists returns to this
                // channel.
                lastCat = currentCat
                lastRow = row
                // Play on from the list now on screen.
                playback.replaceQueue(channels, row)
                // playingCat now points at the group this queue came from, for jumpToPlaying.
                playingCat = currentCat
            }
        })
    }

    /** Back from outside both lists: return to where you were. */
    private fun backToChannels() {
        // Strip already showing the group you came from: just focus it.
        if (channels.isNotEmpty() && channelPanel.visibility == View.VISIBLE && (lastCat < 0 || lastCat == currentCat)) {
            // The strip already shows the remembered group, so focus just returns to the current
            // row.
            focusChannel(currentRow()); return
        }
        // The remembered group differs from the one on screen, so it is reopened at the remembered
        // row.
        if (lastCat >= 0 && lastCat < categories.size) { openCategory(lastCat, focusRow = lastRow); return }
        // Otherwise focus or show the strip, or fall back to the group list.
        if (channels.isNotEmpty()) {
            if (channelPanel.visibility == View.VISIBLE) focusChannel(currentRow())
            else showChannels(row = currentRow())
        } else rvCategories.focusPosition(currentCat.coerceAtLeast(0))
    }

    /** Where the strip should land: the channel you were last pointing at. */
    private fun currentRow(): Int = when {
        // A stale focusedChannel from a longer list fails this check. For example, 7 with 5
        // channels falls through to the playing row, or 0.
        focusedChannel in channels.indices -> focusedChannel
        playingIndex() >= 0 -> playingIndex()
        else -> 0
    }

    /**
     * Returns -1 when nothing is playing or the playing channel is not in the current list.
     */
    private fun playingIndex(): Int {
        val current = playback.current ?: return -1
        return channels.indexOfFirst { it.key == current.key }
    }

    /**
     * Group and row the strip last pointed at. They are updated on every focus, history jump and
     * long-back jump.
     */
    private var lastCat = -1
    private var lastRow = 0

    private fun onChannelFocus(pos: Int) {
        focusedChannel = pos
        lastCat = currentCat
        lastRow = pos
        val item = channels.getOrNull(pos) ?: return
        // Shows the position in the group: row 2 of 40 in News reads "News (3 / 40)".
        categories.getOrNull(currentCat)?.let { tvHeader.text = "${it.name} (${pos + 1} / ${channels.size})" }
        btnFav.text = if (Library.isFavourite(this, item)) "Remove from favourites" else "Add to favourites"
        showInfo(item)
        previewJob?.cancel()
        // No preview starts for the channel already playing, or while fullscreen owns playback.
        if (playback.isPlaying(item) || playback.fullscreen) return
        // The list instance is captured so the delayed play can tell whether the group changed
        // meanwhile.
        val snapshot = channels
        previewJob = lifecycleScope.launch {
            delay(PREVIEW_DELAY_MS)
            // The check is by identity, so any reload voids the preview. Moving focus also voids
            // it, so while scrolling only the row focus rests on for PREVIEW_DELAY_MS starts
            // playing.
            if (this@LiveActivity.channels === snapshot && focusedChannel == pos) playback.play(snapshot, pos)
        }
    }

    private fun onChannelClick(pos: Int) {
        val item = channels.getOrNull(pos) ?: return
        previewJob?.cancel()
        val choice = Players.choice(this, Players.Kind.LIVE)
        // The external path stops inline playback, records the channel as recent with "live" as
        // its origin, and returns quietly if no stream URL resolves.
        if (Players.isExternal(choice)) {
            playback.stop()
            Library.addRecent(this, item)
            Library.noteLiveFrom(this, "live")
            val stream = source.resolve(item).streamUrl ?: return
            Players.launchExternal(this, stream, item.name, choice)
            return
        }
        // Clicking the channel already playing goes fullscreen without restarting it.
        if (!playback.isPlaying(item)) {
            playback.play(channels, pos)
            playingCat = currentCat
        }
        playback.enterFullscreen()
    }

    /** Long back: bring the strip to the playing channel. */
    private fun jumpToPlaying() {
        // With nothing playing, a long back does nothing.
        val current = playback.current ?: return
        val row = playingIndex()
        if (row >= 0) {
            if (channelPanel.visibility == View.VISIBLE) focusChannel(row) else showChannels(row)
            return
        }
        // Prefer the group playback started in, then the channel's own, then All TV.
        val cat = playingCat.takeIf { it in categories.indices }
            ?: categories.indexOfFirst { it.id == current.categoryId }.takeIf { it >= 0 }
            ?: categories.indexOfFirst { it.id == "__all" }
        if (cat < 0) return
        openCategory(cat, then = {
            val row = channels.indexOfFirst { it.key == current.key }
            if (row >= 0) { focusChannel(row); lastCat = currentCat; lastRow = row }
        })
    }

    /**
     * The row is redrawn so its favourite mark follows the new state.
     */
    private fun toggleFav(item: MediaItem) {
        val added = Library.toggleFavourite(this, item)
        toast(if (added) "Added to favourites" else "Removed from favourites")
        val idx = channels.indexOfFirst { it.key == item.key }
        if (idx >= 0) channelAdapter.notifyItemChanged(idx)
        btnFav.text = if (added) "Remove from favourites" else "Add to favourites"
        // Removing a channel while viewing "__favs" reloads that group so the channel drops out.
        if (categories.getOrNull(currentCat)?.id == "__favs" && !added) openCategory(currentCat)
    }

    internal fun showInfo(item: MediaItem) {
        // Any guide fetch still waiting for an earlier channel is cancelled, so a late result
        // cannot overwrite this channel's info.
        infoJob?.cancel()
        // The channel number is shown only when it is positive: 12 gives "12  Name", and 0 gives
        // just the name.
        tvInfoChannel.text = (if (item.num > 0) "${item.num}  " else "") + item.name
        if (!source.supportsEpg) {
            render(emptyList(), "Guide information needs a username and password login")
            return
        }
        // A cached result, including an empty one, is rendered at once with no delay.
        epgCache[item.key]?.let { render(it); return }
        tvInfoNow.text = "Loading guide…"
        tvInfoDesc.text = ""
        tvInfoNext.text = ""
        progressNow.visibility = View.INVISIBLE
        infoJob = lifecycleScope.launch {
            // The 250 ms wait means fast scrolling cancels the fetch before it starts, because the
            // next showInfo cancels infoJob.
            delay(250)
            // Six entries are requested; a failure becomes an empty list, which renders the empty
            // message.
            val entries = try { source.epg(item, 6) } catch (ce: CancellationException) { throw ce } catch (e: Exception) { emptyList() }
            epgCache[item.key] = entries
            render(entries)
        }
    }

    /** @param emptyMessage what to say when there is no guide data for this channel. */
    private fun render(all: List<EpgEntry>, emptyMessage: String = "No guide information") {
        val now = System.currentTimeMillis()
        // Programmes that have already ended are dropped, so the first remaining entry is the one
        // on now or the next to start.
        val entries = all.filter { it.end > now }
        val current = entries.firstOrNull()
        if (current == null) {
            tvInfoNow.text = emptyMessage
            tvInfoDesc.text = ""
            tvInfoNext.text = ""
            progressNow.visibility = View.INVISIBLE
            return
        }
        tvInfoNow.text = "${fmt(current.start)} – ${fmt(current.end)}    ${current.title}"
        // A programme from 10:00 to 11:00 at 10:15 gives 15 × 100 / 60 = 25. The coerceAtLeast(1)
        // keeps a zero-length entry from dividing by zero. An entry that has not started yet shows
        // no bar.
        if (current.start <= now) {
            progressNow.visibility = View.VISIBLE
            progressNow.progress = ((now - current.start) * 100 / (current.end - current.start).coerceAtLeast(1)).toInt()
        } else {
            progressNow.visibility = View.INVISIBLE
        }
        tvInfoDesc.text = current.description
        // Up to three entries after the current one are listed, one per line.
        tvInfoNext.text = entries.drop(1).take(3).joinToString("\n") { "${fmt(it.start)}   ${it.title}" }
    }

    /**
     * The format is created lazily because it needs the context, and it follows the device's 12-
     * or 24-hour setting.
     */
    private val timeFormat by lazy { DateFormat.getTimeFormat(this) }
    private fun fmt(t: Long): String = timeFormat.format(java.util.Date(t))

    /** Hold back from anywhere outside fullscreen to jump to the playing channel. */
    private var longBack = false

    private val listNumbers by lazy {
        NumberEntry(this) { num ->
            channels.indexOfFirst { it.num == num }.takeIf { it >= 0 }?.let { focusChannel(it) }
                ?: run {
                    // Not in this group: look it up in All TV.
                    val all = categories.indexOfFirst { it.id == "__all" }.takeIf { it >= 0 }
                        ?: run { toast("No channel $num"); return@NumberEntry }
                    openCategory(all, then = {
                        channels.indexOfFirst { it.num == num }.takeIf { it >= 0 }?.let(::focusChannel)
                            ?: toast("No channel $num")
                    })
                }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Held back outside fullscreen jumps to the playing channel.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && ::playback.isInitialized && !playback.fullscreen) {
            // Key repeats while back is held trigger jumpToPlaying once. The matching key-up is
            // swallowed, so the back callback does not also run. A short press falls through to
            // super and the back dispatcher.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
                if (!longBack) { longBack = true; jumpToPlaying() }
                return true
            }
            if (event.action == KeyEvent.ACTION_UP && longBack) { longBack = false; return true }
        }
        // Playback keys take precedence over every list behaviour below.
        if (::playback.isInitialized && playback.handleKey(event)) return true
        // Number entry works only outside fullscreen.
        if (::playback.isInitialized && !playback.fullscreen && listNumbers.handle(event)) return true
        // Up/down past either end of the category list wraps around.
        if (event.action == KeyEvent.ACTION_DOWN && ::rvCategories.isInitialized && rvCategories.hasFocus() &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            val count = rvCategories.adapter?.itemCount ?: 0
            val child = rvCategories.focusedChild
            val at = if (child != null) rvCategories.getChildAdapterPosition(child) else RecyclerView.NO_POSITION
            val down = event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            // Wraparound needs at least two rows: with 10 categories, down at 9 goes to 0 and up
            // at 0 goes to 9. Held repeats at an edge are consumed without moving, so the list
            // stops there.
            if (count > 1 && ((at == count - 1 && down) || (at == 0 && !down))) {
                if (event.repeatCount == 0) rvCategories.focusPosition(if (down) 0 else count - 1)
                return true
            }
        }
        // Same for the strip.
        if (event.action == KeyEvent.ACTION_DOWN && ::rvChannels.isInitialized && rvChannels.hasFocus() && channels.size > 1 &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            val child = rvChannels.focusedChild
            val at = if (child != null) rvChannels.getChildAdapterPosition(child) else RecyclerView.NO_POSITION
            val down = event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            // channels.size > 1 was checked above; an unknown focused position never matches
            // either end.
            if ((at == channels.size - 1 && down) || (at == 0 && !down)) {
                if (event.repeatCount == 0) focusChannel(if (down) 0 else channels.size - 1)
                return true
            }
        }
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && ::rvChannels.isInitialized && rvChannels.hasFocus()) {
            // Left from the strip always lands on the open category. Both down and up are consumed
            // so default focus search does not move focus as well.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) rvCategories.focusPosition(currentCat.coerceAtLeast(0))
            return true
        }
        // Left from the search button goes back to the channels.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && ::rvChannels.isInitialized && findViewById<View>(R.id.btnSearch).hasFocus()) {
            // Only the first key-down acts, so holding left does not repeat backToChannels.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) backToChannels()
            return true
        }
        // The menu key files the focused channel in favourites.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP && rvChannels.hasFocus()) {
            // With no channel focused, the menu key goes on to default handling.
            channels.getOrNull(focusedChannel)?.let { toggleFav(it); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Boolean extra read in onCreate and loadCategories to start the landing group's first channel
     * straight away.
     */
    companion object { const val EXTRA_AUTOPLAY = "autoplay" }
}
