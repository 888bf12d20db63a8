/*
 * Drives a live-TV guide screen: a category drawer picks a category, openCategory loads its
 * channels into the grid adapter, and the adapter calls back through the Host interface to fetch
 * each channel's listings and to report row focus and clicks. A shared time window (windowStart,
 * WINDOW_MS wide) and focusTime decide which programme a focused row selects; D-pad Left/Right
 * move that selection or slide the window, and a 30-second ticker keeps both from falling behind
 * the current time. LivePlayback plays the chosen channel in a preview pane or fullscreen, and
 * dispatchKeyEvent offers keys to it before number entry, list wrapping and the timeline. onCreate
 * must set source, the views and playback before the other paths run, which is why several methods
 * check isInitialized first.
 */
package com.evroren.ott.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Reminders
import com.evroren.ott.data.Section
import com.evroren.ott.data.tidyListings
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** TV guide for the Live section: category drawer, channel grid with programme timelines,
    and a preview player. */
class EpgActivity : BaseActivity(), EpgGridAdapter.Host {

    /**
     * Set in onCreate; if requireSource yields null, onCreate returns at once and every lateinit
     * view below stays unset.
     */
    private lateinit var source: ContentSource
    private var categories: List<Category> = emptyList()
    /**
     * Index into categories of the category shown in the grid; -1 until the first openCategory
     * succeeds.
     */
    private var currentCat = -1

    /**
     * Left edge of the visible guide window in epoch ms; setWindow never lets it drop below
     * minStart().
     */
    private var windowStart = floorToHalfHour(System.currentTimeMillis())
    /**
     * The moment the selection follows: when a row gains focus, the programme around focusTime is
     * selected, so moving up and down keeps roughly the same time column.
     */
    private var focusTime = System.currentTimeMillis()
    /**
     * Recomputed on each call from the clock, so the earliest allowed window edge moves forward as
     * time passes.
     */
    private fun minStart() = floorToHalfHour(System.currentTimeMillis())
    /**
     * Returns before onCreate has set the ruler. Otherwise pulls the window and focusTime up to
     * now, then reruns onRowFocus on the focused row so its selection and the info panel follow.
     */
    private fun catchUpToNow() {
        if (!::ruler.isInitialized) return
        val now = System.currentTimeMillis()
        if (windowStart < minStart()) setWindow(minStart())
        if (focusTime < now) focusTime = now
        focusedHolder()?.let { onRowFocus(it, it.bindingAdapterPosition, true) }
    }

    internal lateinit var rvCategories: RecyclerView
    internal lateinit var rvGrid: RecyclerView
    private lateinit var ruler: TimeRulerView
    private lateinit var tvGridStatus: TextView
    private lateinit var tvProgTitle: TextView
    private lateinit var tvProgTime: TextView
    private lateinit var tvProgLeft: TextView
    private lateinit var tvProgDesc: TextView
    private lateinit var tvProgChannel: TextView
    private lateinit var progressProg: ProgressBar
    internal lateinit var playback: LivePlayback

    /**
     * Tidied listings per item.key. Failed fetches are stored too, as an empty list, so a channel
     * is not fetched again for the rest of this activity's life.
     */
    internal val epgCache = HashMap<String, List<EpgEntry>>()
    /**
     * Callbacks of rows waiting on a fetch still in flight; a key being present is what marks the
     * fetch as running.
     */
    private val pending = HashMap<String, MutableList<(List<EpgEntry>) -> Unit>>()
    /**
     * At most six listing fetches run at once; further ones suspend in withPermit until a permit
     * frees.
     */
    private val epgLimit = Semaphore(6)
    private var loadJob: Job? = null
    private var previewJob: Job? = null
    private val timeFormat by lazy { DateFormat.getTimeFormat(this) }
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms; multiplied by AppSettings.epgDays to cap how far ahead
     * Right may slide.
     */
    private val DAY_MS = 24L * 60L * 60_000L
    /**
     * 2 × 60 × 60,000 = 7,200,000 ms: the span drawn by the ruler and every row timeline.
     */
    private val WINDOW_MS = 2L * 60L * 60_000L

    // Keeps the guide aligned with the current time every 30 seconds while the screen is started.
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Reposts itself each run, so it keeps firing every 30 s until onStop removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            catchUpToNow()                      // slide with real time, anchored at now
            ruler.invalidate()
            forEachRow { it.timeline.invalidate() }
            ticker.postDelayed(this, 30_000L)
        }
    }

    internal val gridAdapter = EpgGridAdapter(this)

    /**
     * Closes the drawer without moving focus, because openCategory focuses the grid itself.
     */
    private val catAdapter = TextListAdapter({ accent }, onClick = { pos -> closeDrawer(false); openCategory(pos, true) })
    private lateinit var drawer: View
    // The grid content is pushed right when the drawer is open so the whole screen shifts.
    private val guideContent by lazy { findViewById<View>(R.id.guideContent) }

    /**
     * Set once a held Back has fired jumpToPlaying, so later repeats and the release are swallowed
     * instead of acting again.
     */
    private var longBack = false

    /**
     * Category index active when the current playback started; jumpToPlaying reopens it if the
     * channel is no longer in the grid.
     */
    private var playingCat = -1

    // Channel-number entry: digits focus the channel's row, looking in All Live if it isn't
    // in the current category.
    private val gridNumbers by lazy {
        // Gets the typed channel number; a match in the current grid wins, otherwise All Live is
        // opened and searched once its channels arrive.
        NumberEntry(this) { num ->
            val row = gridAdapter.items.indexOfFirst { it.num == num }
            if (row >= 0) {
                rvGrid.focusPosition(row)
                return@NumberEntry
            }
            val all = categories.indexOfFirst { it.id == "__all" }
            if (all < 0) {
                toast("No channel $num")
                return@NumberEntry
            }
            closeDrawer(false)
            openCategory(all, true) { channels ->
                val r = channels.indexOfFirst { it.num == num }
                if (r >= 0) rvGrid.focusPosition(r) else toast("No channel $num")
            }
        }
    }

    // Last focused row in the grid.
    internal var lastRow = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no source, the method stops here; onStart and dispatchKeyEvent guard against the
        // unset fields this leaves.
        source = requireSource() ?: return
        setContentView(R.layout.activity_epg)

        rvCategories = findViewById(R.id.rvCategories)
        rvGrid = findViewById(R.id.rvGrid)
        ruler = findViewById(R.id.ruler)
        tvGridStatus = findViewById(R.id.tvGridStatus)
        tvProgTitle = findViewById(R.id.tvProgTitle)
        tvProgTime = findViewById(R.id.tvProgTime)
        tvProgLeft = findViewById(R.id.tvProgLeft)
        tvProgDesc = findViewById(R.id.tvProgDesc)
        tvProgChannel = findViewById(R.id.tvProgChannel)
        progressProg = findViewById(R.id.progressProg)
        // The programme progress bar uses a lighter shade of the accent colour.
        progressProg.progressTintList = ColorStateList
            .valueOf(Ui.lighten(accent, 0.3f))
        findViewById<TextView>(R.id.tvCategory).setTextColor(Ui.lighten(accent, 0.45f))
        drawer = findViewById(R.id.categoryDrawer)

        ruler.accent = accent
        ruler.windowMs = WINDOW_MS
        ruler.windowStart = windowStart
        rvCategories.layoutManager = EdgeLockLayoutManager(this)
        rvCategories.adapter = catAdapter
        rvCategories.itemAnimator = null
        rvGrid.layoutManager = CenterLockLayoutManager(this)
        rvGrid.adapter = gridAdapter
        rvGrid.itemAnimator = null

        // Player bound to the preview and fullscreen views, chosen through the GUIDE player kind.
        playback = LivePlayback(
            this,
            findViewById(R.id.previewPlayer), findViewById(R.id.fullPlayer),
            findViewById(R.id.channelBanner), findViewById(R.id.tvPreviewHint),
            source, Players.Kind.GUIDE, {}
        )
        playback.onHistoryPick = { ch -> jumpTo(ch) }
        // Autoplay: keep the player covered until the last channel has been resumed.
        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) playback.cover(true)
        // The grid can't take focus while fullscreen; on leaving it, refocus the playing row.
        playback.onFullscreenChanged = { full ->
            if (full) rvGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            else {
                // Focus is allowed back into the grid; focusTime resets to now so the refocused
                // playing row selects the programme on air.
                rvGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                catchUpToNow()
                focusTime = System.currentTimeMillis()
                focusRowSurely(playingRow())
            }
        }

        // Playback gets Back first (e.g. to leave fullscreen); otherwise the first Back opens the
        // drawer and a Back with it open finishes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (!playback.onBack()) { if (drawerOpen) finish() else openDrawer() } }
        })

        lifecycleScope.launch {
            // collectEpgVersion runs only while started: it is cancelled on stop and launched
            // again on each start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectEpgVersion() }
        }

        lifecycleScope.launch {
            try {
                tvGridStatus.setText(R.string.loading)
                // Search is a pseudo-category at index 0, ahead of the Live categories that Lists
                // returns with an All entry.
                categories = listOf(Category("__search", "🔍  Search")) +
                    Lists.categories(source, Section.LIVE, withAll = true)
                catAdapter.submit(categories.map { Lists.label(this@EpgActivity, it) })
                // Autoplay: resume the last live channel.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && startLastChannel()) return@launch
                playback.cover(false)
                // Starts in favourites if any favourite is live, else in All Live.
                val startCat = if (Library.favourites(this@EpgActivity).any { it.isLive }) "__favs" else "__all"
                // If neither id is present, the index becomes 0, the Search entry.
                val pos = categories.indexOfFirst { it.id == startCat }.coerceAtLeast(0)
                openCategory(pos, true)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally; any other failure
                // uncovers the player and shows the error in the status text.
                throw e
            } catch (e: Exception) {
                playback.cover(false)
                tvGridStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    // Playback and the time ticker run only while the screen is started.
    override fun onStart() {
        super.onStart()
        // Covers the case where onCreate returned early without building playback.
        if (!::playback.isInitialized) return
        playback.resume()
        catchUpToNow()
        // catchUpToNow has just aligned the guide, so the first tick waits a full 30 s.
        ticker.postDelayed(tick, 30_000L)
    }

    override fun onStop() {
        super.onStop()
        // No ticks while stopped; playback stops too and resumes in onStart.
        ticker.removeCallbacks(tick)
        previewJob?.cancel()
        if (::playback.isInitialized) playback.stop()
    }

    // ---- History jump ----

    /** Opens ch's category (or All Live), focuses its row and retargets the playback queue there. */
    private fun jumpTo(ch: MediaItem) {
        // Falls back to All Live when the channel's own category is not in the list, and gives up
        // if that is missing too.
        var pos = categories.indexOfFirst { it.id == ch.categoryId }
        if (pos < 0) pos = categories.indexOfFirst { it.id == "__all" }
        if (pos < 0) return
        openCategory(pos, true) { channels ->
            val row = channels.indexOfFirst { it.key == ch.key }
            if (row >= 0) {
                lastRow = row
                rvGrid.focusPosition(row)
                // Retarget playback's queue to this category's channels.
                playback.replaceQueue(channels, row)
                playingCat = currentCat
            }
        }
    }

    // ---- Autoplay: resume the last channel ----

    /** True if there's a last channel to resume; opens its category, focuses and plays it. */
    private fun startLastChannel(): Boolean {
        intent.removeExtra(EXTRA_AUTOPLAY)      // consumed so it runs only once
        val last = Library.recents(this).firstOrNull { it.isLive } ?: return false
        // Try favourites (if it is one), then its own category, then All Live; skip locked ones.
        val ids = buildList {
            if (Library.isFavourite(this@EpgActivity, last)) add("__favs")
            if (last.categoryId.isNotEmpty()) add(last.categoryId)
            add("__all")
        }
        // Ids become indices lazily; the first that exists and is not locked wins. Example: for a
        // favourite in a locked category the order is "__favs", that category, "__all", so
        // favourites is chosen if present.
        val target = ids.asSequence()
            .map { id -> categories.indexOfFirst { it.id == id } }
            .firstOrNull { it >= 0 && !Lists.isLocked(this, categories[it]) } ?: return false
        // If the channel is not in the chosen list, the player is still uncovered so the screen is
        // not left blank.
        openCategory(target, true) { channels ->
            val row = channels.indexOfFirst { it.key == last.key }
            if (row >= 0) {
                lastRow = row
                playingCat = target
                watchRow(row)
                playback.cover(false)
                // Focus is skipped in fullscreen because the grid blocks descendant focus then.
                if (!playback.fullscreen) focusRowSurely(row)
            } else playback.cover(false)
        }
        return true
    }

    // ---- Focus ----

    /** Scrolls to row and keeps retrying (up to 50 times, 50 ms apart) until it is laid out,
        fully visible and focused; then runs [then]. */
    internal fun focusRowSurely(row: Int, then: (() -> Unit)? = null) {
        // An out-of-range row still runs then, so callers continue even when nothing can be
        // focused.
        if (row < 0 || row >= gridAdapter.items.size) {
            then?.invoke()
            return
        }
        val lm = rvGrid.layoutManager as? LinearLayoutManager
        // The offset places the row a little above the vertical centre; coerceAtLeast(0) covers a
        // grid not yet measured (height 0).
        lm?.scrollToPositionWithOffset(row, (rvGrid.height / 2 - Ui.dp(this, 40f)).coerceAtLeast(0))
        rvGrid.post(object : Runnable {
            // Retry budget: 50 attempts 50 ms apart, about 2.5 s in all.
            var left = 50

            override fun run() {
                if (isFinishing) return
                val v = rvGrid.findViewHolderForAdapterPosition(row)?.itemView
                // The row must be attached and lie wholly inside the grid's height before focus is
                // requested.
                val visible = v != null && v.isAttachedToWindow && v.top >= 0 && v.bottom <= rvGrid.height
                if (rvGrid.height > 0 && visible) v!!.requestFocus()
                // Success only once focus actually landed on the row; otherwise another attempt is
                // posted.
                if (rvGrid.height > 0 && visible && v!!.hasFocus()) {
                    lastRow = row
                    then?.invoke()
                    return
                }
                left -= 1
                if (left > 0) {
                    // Every fifth retry scrolls again, in case layout or a new list moved the row
                    // away.
                    if (left % 5 == 0) {
                        lm?.scrollToPositionWithOffset(row,
                            (rvGrid.height / 2 - Ui.dp(this@EpgActivity, 40f)).coerceAtLeast(0))
                    }
                    rvGrid.postDelayed(this, 50L)
                } else then?.invoke()
            }
        })
    }

    /**
     * False before onCreate sets drawer; stays true during the close animation until its end
     * action hides it.
     */
    internal val drawerOpen get() = ::drawer.isInitialized && drawer.visibility == View.VISIBLE

    private fun openDrawer() {
        if (drawerOpen) return
        // Drawer starts 280 dp off the left edge and slides in while the guide slides right by the
        // same amount, in 180 ms.
        val w = Ui.dp(this, 280f).toFloat()
        drawer.translationX = -w
        drawer.visibility = View.VISIBLE
        drawer.animate().translationX(0f).setDuration(180).start()
        guideContent.animate().translationX(w).setDuration(180).start()
        rvCategories.focusPosition(currentCat.coerceAtLeast(0))
    }

    private fun closeDrawer(moveFocus: Boolean = true) {
        if (!drawerOpen) return
        // Slides out by the drawer's real width; visibility becomes GONE only when the 150 ms
        // animation ends.
        drawer.animate().translationX(-drawer.width.toFloat()).setDuration(150)
            .withEndAction { drawer.visibility = View.GONE }.start()
        guideContent.animate().translationX(0f).setDuration(150).start()
        // Refocuses the last focused row if still valid, else the playing channel's row.
        if (moveFocus) rvGrid.focusPosition(focusedRowOr(playingRow()))
    }

    /**
     * Row of the playing channel, or 0 if it is not in this grid; with nothing playing, the
     * focused row, else 0.
     */
    private fun playingRow(): Int = playback.current
        ?.let { c -> gridAdapter.items.indexOfFirst { it.key == c.key }.coerceAtLeast(0) }
        ?: focusedHolder()?.bindingAdapterPosition?.coerceAtLeast(0) ?: 0
    /**
     * lastRow may point past the end after a shorter list loads; then fallback is used.
     */
    private fun focusedRowOr(fallback: Int): Int {
        val n = gridAdapter.items.size
        return if (lastRow in 0 until n) lastRow else fallback
    }
    private fun focusCategory() = openDrawer()

    // ---- Categories → grid ----

    private fun openCategory(pos: Int, focusGrid: Boolean, then: ((List<MediaItem>) -> Unit)? = null) {
        // An out-of-range position is ignored.
        val cat = categories.getOrNull(pos) ?: return
        // Search opens its own screen and leaves currentCat and the grid unchanged.
        if (cat.id == "__search") {
            startActivity(Intent(this, SearchActivity::class.java)
                .putExtra("section", Section.LIVE.name))
            return
        }
        // Locked category: after unlocking, labels are resubmitted with the current selection kept
        // and the open is retried with the same arguments.
        if (Lists.isLocked(this, cat)) {
            Ui.unlockAdult(this) {
                catAdapter.submit(categories.map { Lists.label(this, it) }, currentCat)
                openCategory(pos, focusGrid, then)
            }
            return
        }
        currentCat = pos
        catAdapter.select(pos)
        rvCategories.scrollToPosition(pos)
        findViewById<TextView>(R.id.tvCategory).text = "◀  ${cat.name}"
        // Only the newest category load fills the grid. A superseded load is cancelled and its
        // then callback never runs; an empty list still reaches it.
        loadJob?.cancel()
        // Runs in lifecycleScope, so a load still running when the activity is destroyed is
        // cancelled.
        loadJob = lifecycleScope.launch {
            try {
                tvGridStatus.setText(R.string.loading)
                tvGridStatus.visibility = View.VISIBLE
                val channels = Lists.items(this@EpgActivity, source, Section.LIVE, cat)
                gridAdapter.submit(channels)
                // Empty text is always set but only shown when the list is empty.
                tvGridStatus.text = Lists.emptyText(cat)
                tvGridStatus.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
                rvGrid.scrollToPosition(0)
                if (channels.isEmpty()) {
                    showProgramme(null, null)
                    // Nothing to focus in the grid: move to the category drawer.
                    focusCategory()
                    then?.invoke(channels)
                    return@launch
                }
                val last = Library.recents(this@EpgActivity).firstOrNull { it.isLive }
                // Starts on the last watched live channel if this list holds it, else row 0.
                val row = channels.indexOfFirst { it.key == last?.key }.coerceAtLeast(0)
                if (focusGrid) rvGrid.focusPosition(row)
                // Start playing only if nothing is playing yet.
                if (playback.current == null) {
                    playback.play(channels, row)
                    playingCat = pos
                }
                then?.invoke(channels)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                playback.cover(false)
                tvGridStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
                tvGridStatus.visibility = View.VISIBLE
            }
        }
    }

    // ---- EpgGridAdapter.Host ----

    override val gridAccent get() = accent

    /**
     * Returns cached listings at once. If a fetch for this key is in flight, onLoaded joins its
     * waiters and null is returned. Otherwise a fetch starts with onLoaded as first waiter.
     * Example: three rows binding one channel start a single fetch, and all three callbacks get
     * the same list.
     */
    override fun entriesFor(item: MediaItem, onLoaded: (List<EpgEntry>) -> Unit): List<EpgEntry>? {
        epgCache[item.key]?.let { return it }
        val waiting = pending[item.key]
        if (waiting != null) {
            waiting += onLoaded
            return null
        }
        pending[item.key] = mutableListOf(onLoaded)
        lifecycleScope.launch {
            val result = try {
                // The fetch waits for a semaphore permit, then its result passes through
                // tidyListings.
                epgLimit.withPermit { source.epg(item, 24).tidyListings() }
            } catch (e: CancellationException) {
                // On cancellation nothing is cached and the waiters never run; dropping the
                // pending entry lets a later bind start a fresh fetch.
                pending.remove(item.key)
                throw e
            } catch (e: Exception) {
                // Any other failure yields an empty list, cached like a real result.
                emptyList()
            }
            epgCache[item.key] = result
            // Removing the entry before running the callbacks means a callback that asks again
            // finds the cache, not a stale waiter list.
            pending.remove(item.key)?.forEach { it(result) }
        }
        // A fetch that finished without suspending has already filled the cache.
        return epgCache[item.key]
    }

    override val gridWindowStart: Long get() = windowStart

    /**
     * focusedChild is the grid's direct child holding focus, so this is the focused row's holder,
     * or null.
     */
    private fun focusedHolder(): EpgGridAdapter.VH? =
        rvGrid.focusedChild?.let { rvGrid.getChildViewHolder(it) as? EpgGridAdapter.VH }

    private fun forEachRow(block: (EpgGridAdapter.VH) -> Unit) {
        // Visits only rows currently attached; rows bound later pick up state through the Host
        // getters.
        for (i in 0 until rvGrid.childCount)
            (rvGrid.getChildViewHolder(rvGrid.getChildAt(i)) as? EpgGridAdapter.VH)?.let(block)
    }

    // EpgGridAdapter.Host — called when a row gains or loses focus.
    override fun onRowFocus(holder: EpgGridAdapter.VH, position: Int, focused: Boolean) {
        // Set on loss as well as gain so the row redraws its unfocused look.
        holder.timeline.rowFocused = focused
        if (!focused) return
        lastRow = position
        val entries = holder.timeline.entries ?: emptyList()
        // Picks the programme covering focusTime, else the first starting after it, else the last
        // one. Example: entries 10–11 and 11–12; focusTime 11:30 gives index 1, and focusTime
        // 13:00 falls back to the last, index 1.
        var sel = entries.indexOfFirst { focusTime >= it.start && focusTime < it.end }
        if (sel < 0) sel = entries.indexOfFirst { it.start >= focusTime }
        if (sel < 0 && entries.isNotEmpty()) sel = entries.size - 1
        holder.timeline.selected = sel
        // May slide the shared window so the chosen programme is on screen.
        entries.getOrNull(sel)?.let { ensureVisible(it) }
        // With no entries, sel is -1, getOrNull gives null and the panel shows "No information".
        showProgramme(gridAdapter.items.getOrNull(position), entries.getOrNull(sel))
    }

    override fun onRowClick(position: Int) {
        val item = gridAdapter.items.getOrNull(position) ?: return
        // A selected programme that hasn't started yet offers a reminder instead of playing.
        val selected = focusedHolder()?.let { it.timeline.entries?.getOrNull(it.timeline.selected) }
        if (selected != null && selected.start > System.currentTimeMillis()) {
            // The first callback lets the user watch now instead; the second refreshes reminder
            // marks once the reminder changes.
            ReminderCenter.offer(this, item, selected.title, selected.start, selected.end, {
                watchRow(position)
            }, {
                // Refresh the reminder marks on the visible rows showing this channel.
                forEachRow {
                    if (it.boundKey == item.key) it.timeline.reminderStarts =
                        Reminders.startsFor(this, item.key)
                }
            })
            return
        }
        watchRow(position)
    }

    /** What pressing OK on a guide row means, honouring the guide's player choice: an external
        player gets the stream; otherwise the row starts playing, or goes fullscreen if it
        already is. */
    private fun watchRow(position: Int) {
        val item = gridAdapter.items.getOrNull(position) ?: return
        previewJob?.cancel()
        // The player choice is read per call, so a settings change takes effect on the next press.
        val choice = Players.choice(this, Players.Kind.GUIDE)
        if (Players.isExternal(choice)) {
            // External playback: the internal player stops and the channel is recorded as recent
            // and as opened from the guide; without a stream URL nothing is launched.
            playback.stop()
            Library.addRecent(this, item)
            Library.noteLiveFrom(this, "guide")
            source.resolve(item).streamUrl
                ?.let { Players.launchExternal(this, it, item.name, choice) }
            return
        }
        // A second OK on the playing channel goes fullscreen; otherwise the whole grid becomes the
        // queue starting at this row.
        if (playback.isPlaying(item)) playback.enterFullscreen()
        else {
            playback.play(gridAdapter.items, position)
            playingCat = currentCat
        }
    }

    override fun onRowLongClick(position: Int) = toggleFavourite(position)

    /** Focuses the row of the channel that's playing, opening its category if needed. */
    private fun jumpToPlaying() {
        // Nothing playing means nothing to jump to.
        val cur = playback.current ?: return
        val curRow = gridAdapter.items.indexOfFirst { it.key == cur.key }
        if (curRow >= 0) {
            focusTime = System.currentTimeMillis()
            rvGrid.focusPosition(curRow)
            return
        }
        // Not in view → the category that was active when play started, else this channel's
        // own category, else All Live.
        val pos = playingCat.takeIf { it >= 0 && it < categories.size && categories[it].id != "__search" }
            ?: categories.indexOfFirst { it.id == cur.categoryId }.takeIf { it >= 0 }
            ?: categories.indexOfFirst { it.id == "__all" }
        if (pos < 0) return
        openCategory(pos, true) { channels ->
            val row = channels.indexOfFirst { it.key == cur.key }
            if (row >= 0) { lastRow = row; focusTime = System.currentTimeMillis(); rvGrid.focusPosition(row) }
        }
    }

    private fun toggleFavourite(position: Int) {
        val item = gridAdapter.items.getOrNull(position) ?: return
        val fav = Library.toggleFavourite(this, item)
        toast(if (fav) "Added to favourites" else "Removed from favourites")
        forEachRow { if (it.boundKey == item.key) it.fav.visibility = if (fav) View.VISIBLE else View.INVISIBLE }
        // In the favourites category, removing a favourite reloads the list so its row disappears.
        if (categories.getOrNull(currentCat)?.id == "__favs" && !fav) openCategory(currentCat, true)
    }

    // ---- Timeline moving ----

    private fun moveSelection(right: Boolean): Boolean {
        // Returns false only when no grid row has focus. Right steps to the next programme or, at
        // the last one, slides the window forward while its end stays before now plus epgDays
        // days. Left steps back, slides back, and at the earliest window opens the drawer.
        val holder = focusedHolder() ?: return false
        val row = holder.bindingAdapterPosition
        val entries = holder.timeline.entries ?: emptyList()
        val sel = holder.timeline.selected
        val now = System.currentTimeMillis()
        if (right) {
            if (sel in 0 until entries.size - 1) {
                val e = entries[sel + 1]
                holder.timeline.selected = sel + 1; focusTime = e.start
                ensureVisible(e); showProgramme(gridAdapter.items.getOrNull(row), e)
            } else if (windowStart + WINDOW_MS < now + AppSettings.epgDays(this) * DAY_MS) {
                // focusTime is kept at or after the new left edge so the next row focus selects
                // something in view.
                setWindow(windowStart + HALF_HOUR); focusTime = max(focusTime, windowStart)
            }
            return true
        }
        if (sel > 0) {
            val e = entries[sel - 1]
            // An on-air programme started in the past; clamping to now keeps focusTime from
            // falling behind the clock.
            holder.timeline.selected = sel - 1; focusTime = max(e.start, now)
            ensureVisible(e); showProgramme(gridAdapter.items.getOrNull(row), e)
            return true
        }
        if (windowStart > minStart()) { setWindow(windowStart - HALF_HOUR); focusTime = max(windowStart, now); return true }
        // At the start of the window: Left opens the category drawer.
        openDrawer(); return true
    }

    /**
     * Works on a local copy: a programme starting in the last 10 minutes of the window, or later,
     * pushes it forward one HALF_HOUR at a time; one starting before the window pulls it back,
     * never below minStart().
     */
    private fun ensureVisible(e: EpgEntry) {
        var start = windowStart; val minS = minStart()
        while (e.start >= start + WINDOW_MS - 10 * 60_000L && e.start > start) start += HALF_HOUR
        while (e.start < start && start > minS) start -= HALF_HOUR
        if (start != windowStart) setWindow(start)
    }

    /**
     * The one place windowStart changes besides its initialiser; it clamps to minStart() and
     * pushes the value to the ruler and attached rows.
     */
    private fun setWindow(ws: Long) {
        windowStart = ws.coerceAtLeast(minStart())
        ruler.windowStart = windowStart
        forEachRow { it.timeline.windowStart = windowStart }
    }

    // ---- In-layout programme info ----

    private fun showProgramme(item: MediaItem?, e: EpgEntry?) {
        // A positive channel number is shown before the name.
        tvProgChannel.text = item?.let { (if (it.num > 0) "${it.num}  " else "") + it.name } ?: ""
        if (e == null) {
            tvProgTitle.text = if (item == null) "" else "No information"
            tvProgTime.text = ""; tvProgLeft.text = ""; tvProgDesc.text = ""
            progressProg.visibility = View.GONE
            return
        }
        val now = System.currentTimeMillis()
        tvProgTitle.text = e.title
        tvProgTime.text = "${fmt(e.start)} — ${fmt(e.end)}"
        tvProgDesc.text = e.description
        if (e.start <= now) {
            progressProg.visibility = View.VISIBLE
            // Example: a 60-minute programme 15 minutes in gives 15 × 100 / 60 = 25.
            // coerceAtLeast(1) keeps a zero-length entry from dividing by zero.
            progressProg.progress = (((now - e.start) * 100) / (e.end - e.start).coerceAtLeast(1L)).toInt()
            // Whole minutes, rounded down but never below 1 while the programme is on.
            tvProgLeft.text = "${((e.end - now) / 60_000).coerceAtLeast(1L)} min left"
        } else {
            progressProg.visibility = View.GONE
            val m = (e.start - now) / 60_000
            // The countdown appears only under an hour; 59 min 59 s left shows "Starts in 59 min".
            tvProgLeft.text = if (m < 60) "Starts in $m min" else ""
        }
    }

    private fun fmt(t: Long): String = timeFormat.format(Date(t))

    /**
     * Order matters: Back handling, then the player, number entry, list wrapping, drawer Right,
     * timeline Left/Right and Menu, with unclaimed keys falling through to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (::playback.isInitialized && !playback.fullscreen) {
                // Long press: close the drawer and jump to the playing channel.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
                    if (!longBack) {
                        longBack = true
                        if (drawerOpen) closeDrawer()
                        jumpToPlaying()
                    }
                    return true
                }
                // Swallowing the release after a long press stops the back callback from also
                // opening the drawer or finishing.
                if (event.action == KeyEvent.ACTION_UP && longBack) {
                    longBack = false
                    return true
                }
            }
        }
        if (::playback.isInitialized && playback.handleKey(event)) return true
        // Channel-number entry on the guide: digits jump to the channel's row.
        if (::playback.isInitialized && !playback.fullscreen && gridNumbers.handle(event)) return true
        // Up/Down at either end of the category list wraps around.
        if (event.action == KeyEvent.ACTION_DOWN && ::rvCategories.isInitialized && rvCategories.hasFocus() &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            val n = rvCategories.adapter?.itemCount ?: 0
            val pos = rvCategories.focusedChild?.let { rvCategories.getChildAdapterPosition(it) } ?: -1
            val down = event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            // Wrapping needs at least two entries; repeat events at the ends are consumed without
            // wrapping, so a held key stops at the end.
            if (n > 1 && ((down && pos == n - 1) || (!down && pos == 0))) {
                if (event.repeatCount == 0) rvCategories.focusPosition(if (down) 0 else n - 1)
                return true
            }
        }
        // Up/Down at either end of the channel grid wraps around.
        if (event.action == KeyEvent.ACTION_DOWN && ::rvGrid.isInitialized && rvGrid.hasFocus() &&
            gridAdapter.items.size > 1 && (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                event.keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            val pos = focusedHolder()?.bindingAdapterPosition ?: -1
            val down = event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            val last = gridAdapter.items.size - 1
            if ((down && pos == last) || (!down && pos == 0)) {
                if (event.repeatCount == 0) rvGrid.focusPosition(if (down) 0 else last)
                return true
            }
        }
        // Both down and up of Right are consumed while the drawer is open; only the down closes
        // it.
        if (drawerOpen && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.action == KeyEvent.ACTION_DOWN) closeDrawer()   // Right closes the drawer
            return true
        }
        // moveSelection returns true whenever a row has focus, so Left/Right then never reach the
        // default focus search.
        if (event.action == KeyEvent.ACTION_DOWN && ::rvGrid.isInitialized && rvGrid.hasFocus()) when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (moveSelection(true)) return true
            KeyEvent.KEYCODE_DPAD_LEFT -> if (moveSelection(false)) return true
        }
        // Menu acts on release and toggles the focused row's favourite.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) {
            val pos = focusedHolder()?.bindingAdapterPosition ?: -1
            if (pos >= 0) { toggleFavourite(pos); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * EXTRA_AUTOPLAY is read in onCreate and removed by startLastChannel.
     */
    companion object {
        private const val SEARCH = "__search"
        const val EXTRA_AUTOPLAY = "autoplay"   // resume the last live channel right away
    }
}
