/*
 * Shows one series: a details header, action buttons and one horizontal row of episode cards per
 * season. onCreate rebuilds the series item from intent extras, wires the buttons and starts
 * load(). load() fetches the series info through the content source and fills the header. It then
 * flattens all seasons into allEpisodes and builds one SeasonRow per season, so a season's index
 * is also its index in rows. The rows, allEpisodes and info are shared by focus handling, the card
 * adapter, continueTarget() and playback. Playback always hands the whole flattened episode list
 * over as the queue, so playing runs on across seasons.
 */
package com.evroren.ott.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.evroren.ott.R
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpisodeInfo
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Section
import com.evroren.ott.data.SeriesInfo
import com.evroren.ott.data.Watched

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Series page: details header, action buttons, and one horizontal row
 * of episode cards per season, each row with a "1 / N" counter.
 */
class SeriesActivity : BaseActivity() {

    private lateinit var source: ContentSource
    private lateinit var series: MediaItem
    /**
     * Null until load() gets a result; readers fall back to the fields of series, as seriesRef()
     * and the card fallback image do.
     */
    private var info: SeriesInfo? = null
    /**
     * Every season's episodes joined in season order; a "global index" means a position in this
     * list. Empty means nothing has loaded yet, or the series has no episodes, and most callers
     * return early in that case.
     */
    private var allEpisodes: List<EpisodeInfo> = emptyList()

    private lateinit var scroll: ScrollView
    private lateinit var seasonsContainer: LinearLayout
    private lateinit var buttonRow: View
    /**
     * Filled in the same order as si.seasons, so focusEpisode, onCardFocus and toggleWatched can
     * use a season index directly as an index here.
     */
    private val rows = ArrayList<SeasonRow>()
    private lateinit var btnContinue: Button
    private lateinit var btnExternal: Button
    private lateinit var btnTrailer: Button
    private lateinit var btnFav: Button
    private lateinit var tvStatus: TextView

    /** Extra space kept below a season row when scrolling to it. */
    private val peek get() = Ui.dp(this, 52f)

    /**
     * Keeps the views of one season section together, so the scroll math and counter updates don't
     * have to search the view tree.
     */
    private class SeasonRow(
        val section: View,
        val list: RecyclerView,
        val counter: TextView,
        val adapter: CardAdapter,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no source is available, onCreate stops here, before the layout and any of the
        // lateinit fields are set up.
        source = requireSource() ?: return
        setContentView(R.layout.activity_series)

        // Only id, name and logo come from the intent; a missing id or name becomes an empty
        // string. This item is what the favourites calls use, and it is the base that seriesRef()
        // copies.
        series = MediaItem(
            intent.getStringExtra(EXTRA_ID) ?: "",
            intent.getStringExtra(EXTRA_NAME) ?: "",
            intent.getStringExtra(EXTRA_LOGO),
            null,
            Section.SERIES,
            "",
            0L,
            true,
        )

        scroll = findViewById(R.id.scroll)
        seasonsContainer = findViewById(R.id.seasonsContainer)
        buttonRow = findViewById(R.id.buttonRow)
        btnContinue = findViewById(R.id.btnContinue)
        btnExternal = findViewById(R.id.btnExternal)
        btnTrailer = findViewById(R.id.btnTrailer)
        btnFav = findViewById(R.id.btnFav)
        tvStatus = findViewById(R.id.tvStatus)

        // The header fills the screen except for a strip at the bottom.
        findViewById<View>(R.id.header).layoutParams.height =
            resources.displayMetrics.heightPixels - Ui.dp(this, 120f)

        // Whenever focus is inside the episode area, hide the button row
        // and fold the header; otherwise show them again.
        window.decorView.viewTreeObserver
            .addOnGlobalFocusChangeListener { _, now ->
                val inSeasons = now != null && isInside(now, seasonsContainer)
                // Only alpha changes, so the buttons keep their space in the layout while hidden.
                buttonRow.animate().alpha(if (inSeasons) 0f else 1f).setDuration(150).start()
                // The header height is adjusted in the same focus pass, see
                // setHeaderForEpisodes().
                setHeaderForEpisodes(inSeasons)
            }

        findViewById<TextView>(R.id.tvTitle).text = series.name
        series.logo?.let { url ->
            findViewById<ImageView>(R.id.ivBackdrop).load(url)
        }

        // Read once and shared by the three icon buttons; refreshFav() reads it again on its own
        // for the favourite button.
        val normText = ContextCompat.getColorStateList(this, R.color.tm_btn_text)
        /** Tint the button icon to match its text. */
        fun iconBtn(b: Button, icon: Int) {
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            TextViewCompat.setCompoundDrawableTintList(b, normText)
        }
        iconBtn(btnContinue, R.drawable.ic_btn_play)
        iconBtn(btnExternal, R.drawable.ic_btn_external)
        iconBtn(btnTrailer, R.drawable.ic_btn_trailer)
        // The favourite button's text and icon depend on state, so refreshFav() sets them instead
        // of iconBtn.
        refreshFav()

        btnContinue.setOnClickListener { playContinue() }
        btnExternal.setOnClickListener { openExternalContinue() }
        // Does nothing while info or its trailer is still null.
        btnTrailer.setOnClickListener { info?.trailer?.let { openTrailer(it) } }
        // Hidden until the series info arrives (see showDetails()).
        btnTrailer.visibility = View.GONE
        btnFav.setOnClickListener {
            // The Boolean result picks the toast; refreshFav() then reads the state again for the
            // label and icon.
            val added = Library.toggleFavourite(this, series)
            toast(if (added) "Added to favourites" else "Removed from favourites")
            refreshFav()
        }

        // Focusing any of the buttons scrolls back to the top.
        for (b in listOf(btnContinue, btnExternal, btnTrailer, btnFav)) {
            // Scrolls back to the top, undoing any scroll a season row caused.
            b.setOnFocusChangeListener { _, f ->
                if (f) scroll.smoothScrollTo(0, 0)
            }
        }

        // Disabled until the episodes have loaded.
        btnContinue.isEnabled = false
        // Both buttons are enabled in load(), and only once at least one episode exists.
        btnExternal.isEnabled = false
        // Focus is requested again in load() after the rows are built.
        btnContinue.requestFocus()

        // Runs asynchronously; the rest of the page fills in when it returns.
        load()
    }

    /** Back leaves the page; Down from the button row jumps to the
     *  continue episode's card. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is consumed on both DOWN and UP, and finish runs only on a non-cancelled UP, so one
        // press closes the page once.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) goBack()
            return true
        }
        // Down from the button row is consumed even with no episodes, so focus stays put.
        // Otherwise it jumps to the card continueTarget() picks; for example, a result of (7, 0)
        // focuses global episode 7.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (buttonRow.hasFocus()) {
                if (allEpisodes.isNotEmpty()) focusEpisode(continueTarget().first)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun goBack() {
        // Just finishes; no other state is restored here.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Watched flags and progress may have changed while we were
        // playing an episode — repaint every card.
        rows.forEach { it.adapter.notifyItemRangeChanged(0, it.adapter.itemCount, "progress") }
        // Stored positions may have changed during playback, so the Continue label is worked out
        // again.
        if (allEpisodes.isNotEmpty()) refreshContinue()
    }

    /**
     * Reads the favourite state each time, so the label and icon always follow Library instead of
     * a cached flag.
     */
    private fun refreshFav() {
        val on = Library.isFavourite(this, series)
        btnFav.text = if (on) "In Favourites" else "Add to Favourites"
        btnFav.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (on) R.drawable.ic_btn_bookmark else R.drawable.ic_btn_bookmark_add, 0, 0, 0)
        TextViewCompat.setCompoundDrawableTintList(btnFav,
            ContextCompat.getColorStateList(this, R.color.tm_btn_text))
    }

    /**
     * The coroutine runs in lifecycleScope, so it is cancelled with the activity. Each failure or
     * empty case leaves a message in tvStatus and keeps both play buttons disabled.
     */
    private fun load() {
        tvStatus.text = getString(R.string.loading_episodes)
        lifecycleScope.launch {
            try {
                val si = source.seriesInfo(series)
                // A null result is reported as details not being available for this login.
                if (si == null) {
                    tvStatus.text = "Episode details aren't available for this login."
                    return@launch
                }
                // Set before buildSeasonRows, so card binds can use info's backdrop or cover as
                // the fallback image.
                info = si
                showDetails(si)
                // Seasons that have no episodes add nothing here but still get a row in
                // buildSeasonRows.
                allEpisodes = si.seasons.flatMap { it.episodes }
                if (allEpisodes.isEmpty()) {
                    tvStatus.text = "No episodes yet."
                    return@launch
                }
                tvStatus.text = ""
                btnContinue.isEnabled = true
                btnExternal.isEnabled = true
                // Rows are built only after info and allEpisodes are set, since the adapters and
                // focus code read both.
                buildSeasonRows(si)
                refreshContinue()
                // Land on the Continue button, not the episode list.
                btnContinue.requestFocus()

                // Opened with the resume flag: play the continue episode
                // straight away and close this page. One-shot: strip the
                // extra so it doesn't replay.
                if (intent.getBooleanExtra(EXTRA_RESUME, false) && allEpisodes.isNotEmpty()) {
                    // Removing the extra means a later run of load() on this intent won't start
                    // playback again.
                    intent.removeExtra(EXTRA_RESUME)
                    playContinue()
                    // Must come after playContinue(), which sets this flag to false.
                    PlaybackQueue.returnToSeries = true
                    finish()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of showing up as a load
                // error.
                throw e
            } catch (e: Exception) {
                // Any other failure shows its message, or "unknown error" if there is none.
                tvStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    /**
     * Overwrites the title set in onCreate with the server's name.
     */
    private fun showDetails(si: SeriesInfo) {
        findViewById<TextView>(R.id.tvTitle).text = si.name
        val ratingView = findViewById<TextView>(R.id.tvRating)
        // Unparsable or non-positive ratings hide the view. "8" is shown as "8.0", while "0" or
        // "abc" gives null and GONE.
        val rating = si.rating.toDoubleOrNull()?.takeIf { it > 0.0 }
        ratingView.visibility = if (rating != null) View.VISIBLE else View.GONE
        ratingView.text = rating?.let { "%.1f".format(Locale.US, it) }

        val seasons = si.seasons.size
        // 1 gives "1 season", 3 gives "3 seasons", and 0 gives "", which the filter below drops.
        val seasonsLabel = if (seasons > 0) "$seasons season${if (seasons == 1) "" else "s"}" else ""
        // Blank parts are left out; with no year, 2 seasons and genre "Drama", the line is "2
        // seasons  •  Drama".
        findViewById<TextView>(R.id.tvMeta).text = listOf(si.year, seasonsLabel, si.genre)
            .filter { !it.isNullOrBlank() }.joinToString("  •  ")

        // Each labelled row hides itself when its value is blank.
        labelled(R.id.castRow, "Cast:", si.cast)
        labelled(R.id.directorRow, "Director:", si.director)
        findViewById<TextView>(R.id.tvPlot).text =
            si.plot.ifBlank { "No description." }

        (si.backdrop ?: si.cover)?.let {
            // The backdrop is preferred over the cover; if both are null, the image loaded in
            // onCreate stays.
            findViewById<ImageView>(R.id.ivBackdrop).load(it) { crossfade(true) }
        }
        // This is the only place the trailer button becomes visible.
        btnTrailer.visibility = if (si.trailer == null) View.GONE else View.VISIBLE
    }

    /**
     * Clears the old views and rows first, so a repeated call doesn't add duplicates, and keeps
     * rows in step with si.seasons.
     */
    private fun buildSeasonRows(si: SeriesInfo) {
        seasonsContainer.removeAllViews()
        rows.clear()
        // Paddings are given in dp and turned into pixels by multiplying by the density; at
        // density 2, 14 becomes 28 px.
        val density = resources.displayMetrics.density
        si.seasons.forEachIndexed { index, season ->
            val section = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                clipChildren = false
                clipToPadding = false
                setPadding(0, (14 * density).toInt(), 0, 0)
            }

            // Season title + "1 / N" counter.
            val endPad = (28 * density).toInt()
            // The same endPad is used for the header and the list, so the counter lines up with
            // the list's right edge.
            val head = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 0, endPad, (8 * density).toInt())
            }
            head.addView(TextView(this).apply {
                text = season.name
                textSize = 19f
                setTextColor(0xB3FFFFFF.toInt())
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val counter = TextView(this).apply {
                textSize = 18f
                setTextColor(0x99FFFFFF.toInt())
                // Starts at the first card; onCardFocus updates it. An empty season shows "1 / 0".
                text = "1 / ${season.episodes.size}"
            }
            head.addView(counter)
            section.addView(head)

            val vPad = (4 * density).toInt()
            val list = RecyclerView(this).apply {
                layoutManager = EdgeLockLayoutManager(this@SeriesActivity, RecyclerView.HORIZONTAL)
                // No change animations when cards are rebound from onResume or toggleWatched.
                itemAnimator = null
                // Clipping is turned off so a focused card scaled to 1.05 isn't cut at the edges.
                clipToPadding = false
                clipChildren = false
                setPadding(0, vPad, endPad, vPad)
            }
            // The adapter gets its season index so that focus and long-press events can find their
            // row.
            val adapter = CardAdapter(index, season.episodes)
            list.adapter = adapter
            section.addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            seasonsContainer.addView(section)
            rows.add(SeasonRow(section, list, counter, adapter))
        }
    }

    /** Focus (and bring on screen) a specific episode card by global index. */
    private fun focusEpisode(globalIndex: Int) {
        // Converts a global index to a season and a position by key. With seasons of 10 and 8
        // episodes, global 12 becomes season 1, position 2. If keys repeat, the first season that
        // contains the key wins.
        val ep = allEpisodes.getOrNull(globalIndex) ?: return
        val si = info ?: return
        val seasonIndex = si.seasons.indexOfFirst { s -> s.episodes.any { it.item.key == ep.item.key } }
        val row = rows.getOrNull(seasonIndex) ?: return
        // A key not found gives -1, which is clamped to the first card.
        val pos = row.adapter.items.indexOfFirst { it.item.key == ep.item.key }.coerceAtLeast(0)
        // Scrolls vertically to the row before focusing the card inside it.
        scroll.smoothScrollTo(0, rowScroll(row))
        row.list.focusPosition(pos)
    }

    /** A card inside [seasonIndex] got focus → update counter + scroll. */
    private fun onCardFocus(seasonIndex: Int, pos: Int) {
        // pos is 0-based, so focusing the fifth of ten cards shows "5 / 10".
        val row = rows.getOrNull(seasonIndex) ?: return
        row.counter.text = "${pos + 1} / ${row.adapter.itemCount}"
        // Posted, so the offset is read after any layout still pending, such as the header resize
        // started by the global focus listener.
        scroll.post { scroll.smoothScrollTo(0, rowScroll(row)) }
    }

    /** Scroll offset that brings the whole of [row] on screen, plus [peek]. */
    private fun rowScroll(row: SeasonRow): Int {
        // section.bottom is relative to seasonsContainer; adding its top gives the offset within
        // the scroll content. With bottom 900, top 1000 and a scroll height of 1080, the result is
        // 820 + peek. Results below 0 are clamped to 0.
        val abs = row.section.bottom + seasonsContainer.top
        return (abs - scroll.height + peek).coerceAtLeast(0)
    }

    /**
     * Header height for the current focus area: tall over the button row,
     * shorter once in the episodes so the first season row fits below it.
     */
    private fun setHeaderForEpisodes(inSeasons: Boolean) {
        // In the episode area, the header shrinks so the first row plus peek fits below it: a
        // scroll height of 1080 and a row of 400 give 680 - peek. This needs the first row to be
        // laid out (height > 0). The height is applied only when it is above the Ui.dp(this, 200f)
        // threshold and differs from the current one, which avoids needless relayouts.
        val header = findViewById<View>(R.id.header)
        val first = rows.firstOrNull()?.section
        val target = if (inSeasons && first != null && first.height > 0)
            scroll.height - first.height - peek
        else
            scroll.height - Ui.dp(this, 120f)
        if (target > Ui.dp(this, 200f) && header.layoutParams.height != target) {
            header.layoutParams.height = target
            header.requestLayout()
        }
        // Leaving the episodes returns the page to the top.
        if (!inSeasons) scroll.post { scroll.smoothScrollTo(0, 0) }
    }

    /**
     * Expects the row's first two children to be TextViews, the label and then the value.
     */
    private fun labelled(rowRes: Int, label: String, value: String) {
        val row = findViewById<ViewGroup>(rowRes)
        row.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
        (row.getChildAt(0) as TextView).text = label
        (row.getChildAt(1) as TextView).text = value
    }

    /**
     * Walks up from v's parent, so v itself never counts as inside itself.
     */
    private fun isInside(v: View, parent: View): Boolean {
        var cur: ViewParent? = v.parent
        while (cur != null) { if (cur === parent) return true; cur = cur.parent }
        return false
    }

    // ---------------------------------------------------------------
    // Episode CARDS — image + title below, one row per season
    // ---------------------------------------------------------------
    inner class CardAdapter(
        val season: Int,
        val items: List<EpisodeInfo>,
    ) : RecyclerView.Adapter<CardAdapter.VH>() {

        /**
         * Looks up the child views once per holder so binds don't have to search for them.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.ivThumb)
            val check: TextView = v.findViewById(R.id.tvCheck)
            val progress: ProgressBar = v.findViewById(R.id.progress)
            val title: TextView = v.findViewById(R.id.tvEpTitle)
            val big: TextView = v.findViewById(R.id.tvEpBig)
            val meta: TextView = v.findViewById(R.id.tvEpMeta)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // attachToRoot is false because RecyclerView attaches the view itself.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode_card, parent, false)
            val vh = VH(v)
            // Progress tint is set once per created holder, not per bind.
            vh.progress.progressTintList = ColorStateList.valueOf(0xFF1E88E5.toInt())
            // Holders are reused for other positions, so every bind below resets all the visible
            // state.
            return vh
        }

        override fun onBindViewHolder(h: VH, pos: Int) {
            val e = items[pos]
            val ctx = h.itemView.context
            h.title.text = (if (e.number > 0) "E${e.number}. " else "") + e.title
            // Colours the title and sets marquee by the current focus, matching the focus
            // listener, so rebinding a focused card keeps its look.
            val focused = h.itemView.hasFocus()
            h.title.setTextColor(if (focused) 0xFF15181D.toInt() else 0xFFFFFFFF.toInt())
            h.title.isSelected = focused

            // Secondary line: runtime and/or "stopped at …".
            val resume = Positions.get(ctx, e.item.key)
            // Holds the runtime, the resume point, both joined with "  •  ", or nothing when
            // neither exists.
            h.meta.text = listOfNotNull(
                e.duration.takeIf { it.isNotBlank() },
                resume?.let { "stopped at ${Positions.format(it)}" },
            ).joinToString("  •  ")

            h.check.visibility =
                if (Watched.isWatched(ctx, e.item.key) && resume == null) View.VISIBLE else View.GONE
            // The check mark appears only when an episode is watched and has no resume position.
            // The fraction is multiplied by 1000, so 0.42 becomes 420.
            val prog = Positions.fraction(ctx, e.item.key)
            h.progress.visibility = if (prog == null) View.GONE else View.VISIBLE
            h.progress.progress = ((prog ?: 0f) * 1000).toInt()

            // No real still image: show the episode number big on the
            // dimmed card instead.
            h.big.visibility = if (e.hasStill) View.GONE else View.VISIBLE
            // Left empty for episodes with no positive number.
            h.big.text = if (e.number > 0) "E${e.number}" else ""
            h.thumb.alpha = if (e.hasStill) 1f else 0.35f

            // Same preference as the header: backdrop, then cover, then the logo from the intent.
            val fallback = info?.backdrop ?: info?.cover ?: series.logo
            val still = e.image
            // A null or blank still skips the network load and goes straight to the numbered
            // fallback.
            if (!still.isNullOrBlank()) {
                h.thumb.load(still) {
                    placeholder(R.drawable.ic_placeholder)
                    // The fallback runs only if the holder still shows this position, so a late
                    // error can't repaint a reused card.
                    listener(onError = { _, _ ->
                        // Bound check: during fast scrolling this holder
                        // may already be showing a different episode.
                        if (h.bindingAdapterPosition == pos) bindNumbered(h, e, fallback)
                    })
                }
            } else bindNumbered(h, e, fallback)

            // Replaced on every bind, so it always refers to this holder's current episode and
            // season.
            h.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.05f else 1.0f)
                    .scaleY(if (hasFocus) 1.05f else 1.0f).setDuration(110).start()
                // Focused title turns dark.
                h.title.setTextColor(if (hasFocus) 0xFF15181D.toInt() else 0xFFFFFFFF.toInt())
                // Marquee: let the focused card's full title scroll.
                h.title.isSelected = hasFocus
                // The position is read when focus arrives rather than taken from pos, so it stays
                // right after the list changes.
                val p = h.bindingAdapterPosition
                if (hasFocus && p != RecyclerView.NO_POSITION) this@SeriesActivity.onCardFocus(season, p)
            }
            // The click plays this episode with the whole series queued.
            h.itemView.setOnClickListener { this@SeriesActivity.playEpisode(e) }
            // Only the Menu key's UP is consumed; every other key goes on to normal handling.
            h.itemView.setOnKeyListener { _, keyCode, ev ->
                if (keyCode == KeyEvent.KEYCODE_MENU && ev.action == KeyEvent.ACTION_UP) {
                    this@SeriesActivity.openEpisodeDetails(e); true
                } else false
            }
            // Always returns true, so a long press is consumed by the watched toggle alone.
            h.itemView.setOnLongClickListener {
                val p = h.bindingAdapterPosition
                if (p != RecyclerView.NO_POSITION) this@SeriesActivity.toggleWatched(season, p)
                true
            }
        }

        /** No usable still: show the number on the dimmed series image. */
        private fun bindNumbered(h: VH, e: EpisodeInfo, fallback: String?) {
            // Overrides the hasStill choice made in the bind: the number shows whenever it is
            // positive.
            h.big.visibility = if (e.number > 0) View.VISIBLE else View.GONE
            h.thumb.alpha = 0.35f
            // fallback may be null, and Coil then shows the fallback drawable for null data.
            h.thumb.load(fallback) {
                error(R.drawable.ic_placeholder)
                fallback(R.drawable.ic_placeholder)
            }
        }
    }

    // ---------------------------------------------------------------
    // Playback — the whole series is handed over as the queue.
    // ---------------------------------------------------------------
    private fun playEpisode(e: EpisodeInfo) {
        // Queues every episode of every season; an episode whose key isn't found starts at index
        // 0. No resume position is passed here, unlike playContinue().
        PlaybackQueue.returnToSeries = false
        PlaybackQueue.series = seriesRef()
        val index = allEpisodes.indexOfFirst { it.item.key == e.item.key }.coerceAtLeast(0)
        val queue = allEpisodes.map { it.item }
        play(source, queue, index, Players.Kind.SERIES)
    }

    /**
     * Uses the loaded name and cover when info has them, otherwise the intent's values.
     */
    private fun seriesRef() = series.copy(name = info?.name ?: series.name, logo = info?.cover ?: series.logo)

    /** Menu key on an episode card → the episode detail page. */
    private fun openEpisodeDetails(e: EpisodeInfo) {
        // Sets the same series reference as the playback paths before opening the detail page with
        // the full episode list.
        PlaybackQueue.series = seriesRef()
        val index = allEpisodes.indexOfFirst { it.item.key == e.item.key }.coerceAtLeast(0)
        EpisodeActivity.open(this, info?.name ?: series.name,
            info?.backdrop ?: info?.cover ?: series.logo, allEpisodes, index)
    }

    /**
     * Flips the stored flag, repaints only that card and recomputes the Continue label.
     */
    private fun toggleWatched(seasonIndex: Int, pos: Int) {
        val row = rows.getOrNull(seasonIndex) ?: return
        val e = row.adapter.items.getOrNull(pos) ?: return
        val watched = Watched.isWatched(this, e.item.key)
        Watched.mark(this, e.item.key, !watched)
        toast(if (!watched) "Marked as watched" else "Marked as not watched")
        row.adapter.notifyItemChanged(pos)
        refreshContinue()
    }

    // ---------------------------------------------------------------
    // Continue / external
    // ---------------------------------------------------------------
    /** The episode to open: the most recently played or watched one if it
     *  has a resume position; otherwise the next after it, else 0. */
    private fun continueTarget(): Pair<Int, Long> {
        // Finds the episode with the newest time from either Positions or Watched. If it has a
        // resume position, that episode resumes from it. Otherwise the next one starts from 0,
        // wrapping to the first after the last. With six episodes where episode 5 is newest and
        // finished, the result is (0, 0).
        if (allEpisodes.isEmpty()) return 0 to 0L
        var last = -1
        var lastT = 0L
        allEpisodes.forEachIndexed { i, e ->
            val t = maxOf(Positions.time(this, e.item.key), Watched.time(this, e.item.key))
            // Strict comparison: on a tie the earlier episode wins, and a time of 0 never selects
            // one.
            if (t > lastT) { lastT = t; last = i }
        }
        // No episode has any stored time, so start from the very first.
        if (last < 0) return 0 to 0L
        val resume = Positions.get(this, allEpisodes[last].item.key)
        return if (resume != null) last to resume
        else (if (last + 1 < allEpisodes.size) last + 1 else 0) to 0L
    }

    /**
     * Built from the episode's own season and number, e.g. "S1 E3".
     */
    private fun epLabel(e: EpisodeInfo) = "S${e.season} E${e.number}"

    /**
     * Shows "Resume S1 E3" when there is a resume position, otherwise "Play S1 E4".
     */
    private fun refreshContinue() {
        if (allEpisodes.isEmpty()) return
        val (i, resume) = continueTarget()
        val label = epLabel(allEpisodes[i])
        btnContinue.text = (if (resume > 0L) "Resume " else "Play ") + label
    }

    /**
     * Uses the same pick as the Continue label and passes its resume position on to playback.
     */
    private fun playContinue() {
        if (allEpisodes.isEmpty()) return
        val (i, resume) = continueTarget()
        PlaybackQueue.returnToSeries = false
        PlaybackQueue.series = seriesRef()
        val queue = allEpisodes.map { it.item }
        launchPlayback(source, queue, i, Players.Kind.SERIES, resume)
    }

    /**
     * Lists the external player options except "ask", then adds "ask" at the end. "which" indexes
     * apps directly because the dialog items are built from the same list.
     */
    private fun openExternalContinue() {
        if (allEpisodes.isEmpty()) return
        val (i, resume) = continueTarget()
        val ep = allEpisodes[i]
        val apps = Players.options(this)
            .filter { Players.isExternal(it.first) && it.first != "ask" } +
            ("ask" to "Choose from all apps…")
        AlertDialog.Builder(this)
            .setTitle("Open ${epLabel(ep)} with")
            .setItems(apps.map { it.second }.toTypedArray()) { _, which ->
                val resolved = source.resolve(ep.item)
                // If the item has no stream URL, the tap does nothing more: nothing is added to
                // recents and no app is launched.
                val url = resolved.streamUrl ?: return@setItems
                Library.addRecent(this, ep.item)
                Players.launchExternal(this, url, resolved.name, apps[which].first, resume)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The extra keys are private, so open() is the only way this class expects its intent to be
     * built.
     */
    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_LOGO = "logo"
        private const val EXTRA_RESUME = "resume"

        /** [resume] = play the continue episode straight away once the
         *  episodes have loaded, then close the series page. */
        fun open(ctx: Context, series: MediaItem, resume: Boolean = false) {
            // The logo may be null and is put into the intent as is; onCreate reads it back as a
            // nullable string.
            ctx.startActivity(
                Intent(ctx, SeriesActivity::class.java)
                    .putExtra(EXTRA_ID, series.id)
                    .putExtra(EXTRA_NAME, series.name)
                    .putExtra(EXTRA_LOGO, series.logo)
                    .putExtra(EXTRA_RESUME, resume)
            )
        }
    }
}
