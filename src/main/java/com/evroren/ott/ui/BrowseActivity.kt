package com.evroren.ott.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.load
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.evroren.ott.R
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Section

import java.util.Locale

import kotlinx.coroutines.Job

/**
 * Category rail + content grid for live, movies, series, favourites, recents and
 * episode lists. In movies/series a details panel (backdrop, rating, plot) follows
 * the focused item.
 */
class BrowseActivity : BaseActivity() {

    /** One fetched-once details bundle for the focused item (series/movie page). */
    internal class Info(
        val art: String?,
        val rating: String,
        val meta: String,
        val director: String,
        val plot: String,
        val cast: String = "",
    )

    internal lateinit var source: ContentSource
    internal val infoCache = HashMap<String, Info>()
    /** Pending details load for the focused item. */
    private var infoJob: Job? = null
    internal var loadJob: Job? = null
    private lateinit var tvTitle: TextView
    internal lateinit var tvStatus: TextView
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvContent: RecyclerView
    private lateinit var mode: String

    private var categories: List<Category> = emptyList()
    internal var currentCat = -1
    internal var currentItems: List<MediaItem> = emptyList()
    /** Content grid layout; its span count tells which column the focused card is in. */
    private lateinit var grid: GridLayoutManager

    // Drill-down state: when non-null we're inside a series' episode list.
    private var seriesBack: List<MediaItem>? = null
    private var seriesBackPos = 0
    private var seriesBackTitle: CharSequence = ""

    /** True in movie/series mode outside a series drill-down: where the plot +
     *  metadata info panel belongs. */
    private val infoWanted get() = (mode == MODE_MOVIES || mode == MODE_SERIES) && seriesBack == null


    private val catAdapter = TextListAdapter(
        accent = { accent },
        onClick = { onCategory(it) },
    )
    private val contentAdapter = ContentAdapter(
        onClick = { openItem(it) },
        onLongClick = { toggleFavourite(it) },
    )

    /** The content section for the live/movies/series modes, null otherwise. */
    private fun section(): Section? = when (mode) {
        MODE_LIVE -> Section.LIVE
        MODE_SERIES -> Section.SERIES
        MODE_MOVIES -> Section.MOVIES
        else -> null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no source, setup stops here. Everything below uses source or the views, and none of
        // it may run.
        source = requireSource() ?: return
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_LIVE

        setContentView(R.layout.activity_browse)
        rvCategories = findViewById(R.id.rvCategories)
        rvContent = findViewById(R.id.rvContent)
        tvTitle = findViewById(R.id.tvTitle)
        tvStatus = findViewById(R.id.tvStatus)

        val header = findViewById<TextView>(R.id.headerTitle)
        header.text = when (mode) {
            MODE_RECENTS -> "Recently watched"
            MODE_EPISODES -> intent.getStringExtra(EXTRA_SERIES_NAME) ?: "Episodes"
            MODE_FAVS -> getString(R.string.nav_favs)
            else -> section()?.label ?: ""
        }

        rvCategories.layoutManager = EdgeLockLayoutManager(this, lockStart = false)
        // Search applies to movies / TV series only; sort to every section mode.
        if (mode == MODE_MOVIES || mode == MODE_SERIES) {
            val search = findViewById<ImageView>(R.id.btnHeaderSearch)
            search.visibility = View.VISIBLE
            search.background = Ui.focusOnlyBg(this, accent)
            Ui.focusZoom(search, 1.1f)
            search.setOnClickListener {
                startActivity(Intent(this, SearchActivity::class.java)
                    .putExtra("section", section()?.name))
            }
        }
        section()?.let { s ->
            val sort = findViewById<ImageView>(R.id.btnHeaderSort)
            sort.visibility = View.VISIBLE
            sort.background = Ui.focusOnlyBg(this, accent)
            Ui.focusZoom(sort, 1.1f)
            sort.setOnClickListener {
                Sorting.pick(this, Sorting.keyFor(s)) {
                    // Re-reads the current category with the new order. Before any category is
                    // shown, nothing reloads.
                    if (currentCat >= 0) launchLoad { showCategory(currentCat) }
                }
            }
        }
        rvCategories.adapter = catAdapter
        rvCategories.itemAnimator = null  // no change animations on the category rail

        contentAdapter.onFocus = { pos ->
            showInfo(pos)
            prefetch(pos)
            // "current / total" readout for the info panel.
            if (infoWanted) {
                // One-based: the third card of 40 reads "3 / 40".
                findViewById<TextView>(R.id.tvCount).text = "${pos + 1} / ${currentItems.size}"
            }
        }
        if (mode == MODE_MOVIES || mode == MODE_SERIES) setUpTiviMateLayout()  // movies/series: TiviMate-style chrome
        grid = EdgeLockGridLayoutManager(this, 5)
        rvContent.layoutManager = grid
        rvContent.adapter = contentAdapter
        rvContent.itemAnimator = null
        if (mode == MODE_FAVS || mode == MODE_RECENTS) {
            contentAdapter.subtitle = { it.section.label }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // This path runs for back requests not caught in dispatchKeyEvent. It leaves a
                // drill-down before closing the screen.
                if (seriesBack != null) leaveSeries() else finish()
            }
        })

        when (mode) {
            MODE_RECENTS -> {
                rvCategories.visibility = View.GONE
                showItems(Library.recents(this), 0)
                return
            }
            MODE_EPISODES -> {
                rvCategories.visibility = View.GONE
                // Missing extras become empty strings; only the logo may stay null.
                val series = MediaItem(
                    id = intent.getStringExtra(EXTRA_SERIES_ID) ?: "",
                    name = intent.getStringExtra(EXTRA_SERIES_NAME) ?: "",
                    logo = intent.getStringExtra(EXTRA_SERIES_LOGO),
                    null,
                    section = Section.SERIES,
                    isSeries = true,
                )
                launchLoad {
                    tvStatus.setText(R.string.loading_episodes)
                    showItems(source.episodes(series), 0)
                }
                return
            }
            MODE_FAVS -> {
                categories = listOf(Category("all", "All")) +
                    Section.entries.map { Category(it.name, it.label) }
                catAdapter.submit(categories.map { it.name })
                onCategory(0)
                focusFirstCategory()
                return
            }
        }
        loadCategories()
    }

    private fun focusFirstCategory() {
        // Posted because the first row's view holder exists only after the rail is laid out.
        rvCategories.post {
            rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }

    private fun loadCategories() {
        val section = section() ?: return
        launchLoad {
            tvStatus.setText(R.string.loading)
            categories = Lists.categories(source, section, withAll = section != Section.LIVE)
            catAdapter.submit(categories.map { Lists.label(this, it) })
            // Open on the "All" row when there is one, else the first unlocked category.
            val start = categories.indexOfFirst { it.id == "__all" }
                .takeIf { it >= 0 }
                ?: categories.indexOfFirst { !Lists.isLocked(this, it) }
            // showCategory suspends until the items load, so the rail is scrolled and focused only
            // afterwards.
            if (start >= 0) showCategory(start) else showItems(emptyList())
            val pos = start.coerceAtLeast(0)
            rvCategories.scrollToPosition(pos)
            // Give the category rail focus.
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            }
        }
    }

    private fun onCategory(pos: Int) {
        val cat = categories.getOrNull(pos) ?: return
        // Favourites are filtered locally by section; locked categories ask to unlock first.
        if (mode == MODE_FAVS) {
            currentCat = pos
            catAdapter.select(pos)
            tvTitle.text = cat.name
            var favs = Library.favourites(this)
            // Category ids here are Section names (plus "all"), matched against each favourite's
            // section.
            if (cat.id != "all") favs = favs.filter { it.section.name == cat.id }
            showItems(favs)
            return
        }
        if (Lists.isLocked(this, cat)) {
            Ui.unlockAdult(this) {
                // Relabel after unlocking so lock markers update, keeping currentCat highlighted.
                catAdapter.submit(categories.map { Lists.label(this, it) }, currentCat)
                // Unlike a normal pick, focus stays where it was after unlocking.
                launchLoad { showCategory(pos) }
            }
            return
        }
        launchLoad {
            showCategory(pos)
            focusFirstItem()
        }
    }

    /** Puts focus on the first card (used after picking a category). */
    internal fun focusFirstItem() {
        if (currentItems.isNotEmpty()) rvContent.focusPosition(0)
    }

    internal suspend fun showCategory(index: Int) {
        val cat = categories.getOrNull(index) ?: return
        val section = section() ?: return
        // Showing a category always leaves any series drill-down.
        seriesBack = null
        currentCat = index
        catAdapter.select(index)
        tvTitle.text = cat.name
        tvStatus.setText(R.string.loading)
        val items = Lists.items(this, source, section, cat)
        showItems(items)
        // Overrides the generic empty text set by showItems with the category's own.
        if (currentItems.isEmpty()) tvStatus.text = Lists.emptyText(cat)
    }

    private fun showItems(items: List<MediaItem>, focusPos: Int = -1) {
        currentItems = items
        lastPrefetchRow = -1
        // Movies + TV series read best upright as tall posters; live/episodes/favs/
        // recents keep the landscape logo cards.
        val poster = items.isNotEmpty() && items.none { it.section == Section.LIVE } &&
            mode != MODE_EPISODES && seriesBack == null &&
            mode != MODE_FAVS && mode != MODE_RECENTS
        // Movies/series with the category rail hidden: 7 columns. Otherwise 5.
        grid.spanCount =
            if (rvCategories.visibility != View.VISIBLE && (mode == MODE_MOVIES || mode == MODE_SERIES)) 7 else 5
        contentAdapter.whiteFocus = infoWanted
        contentAdapter.submit(
            items,
            if (poster) ContentAdapter.Style.POSTER else ContentAdapter.Style.LOGO,
        )
        if (items.isEmpty()) tvStatus.setText(emptyText())
        else tvStatus.text = resources.getQuantityString(R.plurals.item_count, items.size, items.size)

        // Status line only where the info panel isn't shown.
        tvStatus.visibility = if (items.isNotEmpty() && infoWanted) View.GONE else View.VISIBLE
        // Favourite ★ marker on rows — off in the Favourites views (always starred).
        contentAdapter.showFavStar =
            mode != MODE_FAVS && categories.getOrNull(currentCat)?.id != "__favs"
        // A focusPos of -1 still scrolls to the top but requests no focus.
        val pos = focusPos.coerceAtLeast(0)
        // Backdrop + info panel only in movie/series mode.
        val showInfo = infoWanted && items.isNotEmpty()
        // Panel height: 47% of the screen height, less 18dp.
        findViewById<View>(R.id.infoPanel).layoutParams.height =
            (resources.displayMetrics.heightPixels * 0.47f).toInt() -
                Ui.dp(this, 18f)
        listOf(R.id.infoPanel, R.id.ivBrowseBackdrop).forEach {
            findViewById<View>(it).visibility = if (showInfo) View.VISIBLE else View.GONE
        }
        // Fill the panel for the item that gets focus.
        if (infoWanted && items.isNotEmpty()) showInfo(pos)
        rvContent.scrollToPosition(pos)
        if (focusPos >= 0 && items.isNotEmpty()) {
            // View holders exist only after layout, hence the post. If the card is off screen,
            // nothing is focused.
            rvContent.post { rvContent.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
        }
    }

    private fun focusedPos(): Int {
        val child = rvContent.focusedChild ?: return -1
        return rvContent.getChildAdapterPosition(child)
    }

    /** TiviMate-style layout for movies/series: the header buttons move into the
     *  info panel's title row, the header is hidden, and the category rail shows
     *  only while focus is on it. */
    private fun setUpTiviMateLayout() {
        val header = findViewById<View>(R.id.headerTitle).parent as ViewGroup
        val info = findViewById<LinearLayout>(R.id.infoTitleRow)
        for (id in listOf(R.id.btnHeaderSearch, R.id.btnHeaderSort)) {
            val btn = findViewById<View>(id)
            // A view can only have one parent; addView on a child that still has one throws. It
            // must be removed from the header first.
            header.removeView(btn)
            info.addView(btn)
        }
        // The buttons now live in the info title row, so the empty header is hidden.
        header.visibility = View.GONE

        // Fires on any focus change in the window: focus inside rvContent (the view
        // or any descendant) hides the category rail, inside rvCategories shows it.
        rvContent.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            newFocus ?: return@addOnGlobalFocusChangeListener
            when {
                isInside(newFocus, rvContent)    -> showCategories(false)
                isInside(newFocus, rvCategories) -> showCategories(true)
            }
        }
    }

    /** True if [v] is [parent] or any of its descendants. */
    private fun isInside(v: View, parent: View): Boolean {
        if (v == parent) return true
        var node = v.parent
        while (node != null) { if (node == parent) return true; node = node.parent }
        return false
    }

    /** Shows or hides the category rail and sets the grid's column count to match. */
    private fun showCategories(show: Boolean) {
        // Global focus changes fire on every move within the grid. Returning early avoids
        // resetting spanCount and relayouting each time.
        if ((rvCategories.visibility == View.VISIBLE) == show) return
        rvCategories.visibility = if (show) View.VISIBLE else View.GONE
        // Must stay in step with the 7/5 choice in showItems, or the column arithmetic in the key
        // handlers goes off.
        grid.spanCount = if (show) 5 else 7
    }

    /** Row start of the last prefetch in the current list, so each row is only prefetched once. */
    private var lastPrefetchRow = -1

    /** Warm the image cache for the two rows below the focused one. */
    private fun prefetch(pos: Int) {
        val span = grid.spanCount
        // Start of the focused row. With 5 columns, pos 12 gives row 10 and prefetches items
        // 15..24. With 7 columns, pos 12 gives row 7 and prefetches 14..27, each range cut off at
        // the list end.
        val row = pos - pos % span
        // Moving sideways within a row keeps the same row start, so those moves enqueue nothing
        // new.
        if (row == lastPrefetchRow) return
        lastPrefetchRow = row
        val loader = Coil.imageLoader(this)
        for (i in (row + span) until minOf(currentItems.size, row + span * 3)) {
            val url = currentItems[i].logo ?: continue
            // These requests bypass the memory cache, so prefetching does not evict images the
            // visible cards hold. Warming happens only in Coil's other cache layers.
            loader.enqueue(
                ImageRequest.Builder(this).data(url).size(240, 360)
                    .memoryCachePolicy(CachePolicy.DISABLED).build()
            )
        }
    }

    /** Fill the info panel (backdrop, rating, meta, cast, director, plot) for the
     *  focused item, from the cache or by loading its details. */
    private fun showInfo(pos: Int) {
        if (!infoWanted) return
        val item = currentItems.getOrNull(pos) ?: return
        val backdrop = findViewById<ImageView>(R.id.ivBrowseBackdrop)
        val tvRating = findViewById<TextView>(R.id.tvInfoRating)
        val tvMeta = findViewById<TextView>(R.id.tvInfoMeta)
        val tvPlot = findViewById<TextView>(R.id.tvInfoPlot)
        findViewById<TextView>(R.id.tvInfoTitle).text = item.name
        // A slower details load for a previously focused item must not overwrite the panel of the
        // current one.
        infoJob?.cancel()

        // Cached details show instantly — no flash, no re-fetch.
        val hit = infoCache[item.key]
        if (hit != null) { fill(backdrop, item, tvMeta, tvPlot, tvRating, hit); return }

        // Clear the previous item's details first, so they never show under the new title while
        // loading.
        showRating(tvRating, item.rating)
        tvMeta.text = ""
        labelled(R.id.infoCastRow, "Cast:", "")
        labelled(R.id.infoDirectorRow, "Director:", "")
        tvPlot.text = ""
        // Loads, caches and fills (ShowInfoLoad.kt).
        infoJob = showInfo(item, pos, backdrop, tvMeta, tvPlot, tvRating)
    }

    /** Fills the info panel for [item] from its details. */
    internal fun fill(backdrop: ImageView, item: MediaItem, tvMeta: TextView, tvPlot: TextView, tvRating: TextView, info: Info) {
        // With no backdrop in the details, the item's own logo is used.
        backdrop.load(info.art ?: item.logo) { crossfade(true) }
        // A blank details rating falls back to the one carried by the list item.
        showRating(tvRating, if (info.rating.isBlank()) item.rating else info.rating)
        tvMeta.text = info.meta
        labelled(R.id.infoCastRow, "Cast:", info.cast)
        labelled(R.id.infoDirectorRow, "Director:", info.director)
        tvPlot.text = info.plot
    }

    /** Shows or hides a panel row, filling its value when there is one (hides
     *  cleanly when a page carries nothing). */
    private fun labelled(rowId: Int, label: String, value: String) {
        val row = findViewById<ViewGroup>(rowId)
        // A blank value hides the whole row, label included.
        row.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
        (row.getChildAt(0) as TextView).text = label
        (row.getChildAt(1) as TextView).text = value
    }

    /** Rating badge — hidden unless the rating is a positive number. */
    private fun showRating(view: TextView, rating: String?) {
        // Ratings that are blank, non-numeric, zero or negative hide the badge. Locale.US keeps a
        // dot separator, so "8" shows "8.0".
        val value = rating?.toDoubleOrNull()?.takeIf { it > 0 }
        view.visibility = if (value != null) View.VISIBLE else View.GONE
        view.text = value?.let { String.format(Locale.US, "%.1f", it) }
    }

    private fun emptyText(): String = when (mode) {
        MODE_FAVS -> "No favourites yet. Hold OK on any channel or movie to add it here."
        MODE_RECENTS -> "Nothing watched yet."
        else -> getString(R.string.empty_category)
    }

    private fun openItem(pos: Int) {
        val item = currentItems.getOrNull(pos) ?: return
        if (item.isSeries) {
            SeriesActivity.open(this, item)  // series detail page
        } else if (item.section == Section.MOVIES) {
            MovieActivity.open(this, item)   // movie detail page
        } else {
            play(source, currentItems, pos)
        }
    }

    private fun toggleFavourite(pos: Int) {
        val item = currentItems.getOrNull(pos) ?: return
        val nowFav = Library.toggleFavourite(this, item)
        toast(if (nowFav) "Added to favourites" else "Removed from favourites")
        // Rebinds the card so its favourite marker reflects the new state.
        contentAdapter.notifyItemChanged(pos)
        // Keep the view coherent: removing an item while a favourites list is shown
        // reloads that list so the item drops out.
        val curId = categories.getOrNull(currentCat)?.id
        // Only removals reload, and only while a favourites list is on screen. In MODE_FAVS
        // onCategory refilters locally; for "__favs" it reloads.
        if ((mode == MODE_FAVS && !nowFav) || (!nowFav && curId == "__favs")) {
            onCategory(currentCat)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Movies/series: category rail wrap-around, and LEFT from the first column
        // (or BACK) reveals + focuses the category rail.
        if (mode == MODE_MOVIES || mode == MODE_SERIES) {
            if (categoryKeys(event)) return true
            // This must run before the general BACK handling below. Inside the grid, BACK first
            // reveals the rail; only BACK from elsewhere, or inside a drill-down, closes the
            // screen.
            if (rvContent.hasFocus() && seriesBack == null && contentFocusKey(event)) return true
        }
        // Right edge of a row: move on to the next item instead of leaving the grid.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) {
            if (rightEdgeKey()) return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                if (seriesBack != null) leaveSeries() else finish()
            }
            // Both down and up are consumed, but action comes only on an uncanceled release. That
            // way a single press never acts twice.
            return true  // consume down+up together
        }
        // MENU toggles the focused item's favourite.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) {
            // Only a focused card's adapter position counts; otherwise MENU goes to the default
            // handling.
            val pos = rvContent.focusedChild?.let { rvContent.getChildAdapterPosition(it) } ?: -1
            if (pos != -1) { toggleFavourite(pos); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /** DOWN past the last category / UP past the first wraps around; key repeats
     *  at the edge are absorbed. A single-item rail is left to the normal focus
     *  search. */
    private fun categoryKeys(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || rvCategories.visibility != View.VISIBLE ||
            !rvCategories.hasFocus()) return false
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN && event.keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
        val count = rvCategories.adapter?.itemCount ?: 0
        val pos = rvCategories.focusedChild?.let { rvCategories.getChildAdapterPosition(it) } ?: -1
        val down = event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        // With one category, pos 0 is both ends. It is left to normal focus search rather than
        // wrapping onto itself.
        val atEdge = count > 1 && ((down && pos == count - 1) || (!down && pos == 0))
        if (!atEdge) return false
        // Only the first press wraps. A held key at the edge is swallowed rather than cycling
        // round the rail over and over.
        if (event.repeatCount == 0) rvCategories.focusPosition(if (down) 0 else count - 1)
        return true
    }

    /** BACK, or LEFT from the first column: shows the category rail and focuses the
     *  selected category (on BACK release or LEFT press); the key is consumed
     *  either way. */
    private fun contentFocusKey(event: KeyEvent): Boolean {
        val atEdge = event.keyCode == KeyEvent.KEYCODE_BACK ||
            (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focusedPos() % grid.spanCount == 0)
        if (!atEdge) return false
        // BACK acts on release and LEFT on press. A BACK press is still consumed, so the general
        // BACK handling in dispatchKeyEvent never sees it and the activity does not finish.
        if (event.action == KeyEvent.ACTION_UP ||
            (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN)
        ) {
            showCategories(true)
            rvCategories.focusPosition(currentCat.coerceAtLeast(0))
        }
        return true
    }

    /** RIGHT from the last column focuses the next item (first of the next row);
     *  at the very end the key is consumed and focus stays. */
    private fun rightEdgeKey(): Boolean {
        if (!rvContent.hasFocus()) return false
        val pos = rvContent.focusedChild?.let { rvContent.getChildAdapterPosition(it) } ?: -1
        if (pos == -1) return false
        // Last column: with 5 columns that is 4, 9, 14…; with 7 it is 6, 13, 20…
        val atEdge = pos % grid.spanCount == grid.spanCount - 1
        if (!atEdge) return false
        val next = pos + 1
        // On the final item the key is still consumed, so focus does not leave the grid.
        if (next < contentAdapter.itemCount) rvContent.focusPosition(next)
        return true
    }

    private fun leaveSeries() {
        val back = seriesBack ?: return
        seriesBack = null
        tvTitle.text = seriesBackTitle
        showItems(back, seriesBackPos)
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_LIVE = "LIVE"
        const val MODE_MOVIES = "MOVIES"
        const val MODE_SERIES = "SERIES"
        const val MODE_FAVS = "FAVS"
        const val MODE_RECENTS = "RECENTS"
        const val MODE_EPISODES = "EPISODES"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_LOGO = "series_logo"
    }
}
