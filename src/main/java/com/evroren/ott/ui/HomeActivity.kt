package com.evroren.ott.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.DataRefresher
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Profiles
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Section
import com.evroren.ott.data.ShowProgress
import com.evroren.ott.data.Sources
import com.evroren.ott.data.XtreamSource
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Classic home: logo, announcement and footer, a row of nav chips, a tile grid,
 * and a poster row at the bottom that switches between
 * Continue watching / Next up / Recently added. Long-press a poster to (un)favourite it.
 */
class HomeActivity : BaseActivity() {

    private lateinit var source: ContentSource
    private var posters: List<MediaItem> = emptyList()
    private val posterAdapter = PosterAdapter({ openPoster(it) }, { onPosterLongClick(it) })
    /**
     * Lazy, so the value is fixed at first read; onCreate reads it once so that the profile in use
     * when this screen was built is the one onResume compares against.
     */
    private val profileAtStart: Int by lazy { Profiles.current(this).id }
    // Which row the poster strip is showing: Continue watching / Next up / Recently added.
    private var rowTab = RowTab.NEW
    private var latest: List<MediaItem> = emptyList()
    private val tabViews = HashMap<RowTab, TextView>()

    private enum class RowTab(val label: String) {
        CONTINUE("Continue watching"),
        NEXT("Next up"),
        NEW("Recently added"),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the Modern home is picked in Settings, hand over to it.
        if (AppSettings.isModernHome(this)) {
            startActivity(Intent(this, ModernHomeActivity::class.java))
            // No transition, so the handover to the Modern home is not visible.
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
            finish()
            return
        }
        // With no source, the screen stops here with no layout set; onResume's
        // ::source.isInitialized checks depend on this early return.
        source = requireSource() ?: return
        setContentView(R.layout.activity_home)
        val cfg = RemoteConfig.current
        // Logo: bundled image, swapped for the remote logo when one is configured.
        findViewById<TextView>(R.id.tvLogo).apply {
            text = cfg.appName
            setTextColor(Ui.lighten(accent, 0.4f))
        }
        findViewById<ImageView>(R.id.ivLogo).apply {
            setImageResource(R.drawable.app_logo)
            visibility = View.VISIBLE
        }
        // The text logo is always hidden and the image logo shown; appName is still set on it.
        findViewById<TextView>(R.id.tvLogo).visibility = View.GONE
        cfg.logoUrl?.let { url ->
            coil.Coil.imageLoader(findViewById<ImageView>(R.id.ivLogo).context).enqueue(
                coil.request.ImageRequest.Builder(findViewById<ImageView>(R.id.ivLogo).context)
                    .data(url).target(findViewById<ImageView>(R.id.ivLogo))
                    .placeholder(R.drawable.app_logo).error(R.drawable.app_logo).build()
            )
        }

        @Suppress("DEPRECATION") findViewById<View>(R.id.navPill).background = Ui.pillBg(this, accent)

        // Home's back asks to leave the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val dialog = androidx.appcompat.app.AlertDialog.Builder(this@HomeActivity)
                    .setTitle("Leave ${cfg.appName}?")
                    .setMessage("Do you want to leave the app?")
                    .setPositiveButton("Leave") { _, _ -> finishAffinity() }
                    .setNegativeButton("Stay", null)
                    .show()
                // Focus starts on Stay so a stray OK press on the remote keeps the app open.
                dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
            }
        })

        // Nav chips, one row: Search, Live TV, Movies, Series, Favourites.
        nav(R.id.navSearch) { open(SearchActivity::class.java) }
        nav(R.id.navLive) { open(LiveActivity::class.java) }
        nav(R.id.navMovies) { browse("MOVIES") }
        nav(R.id.navSeries) { browse("SERIES") }
        nav(R.id.navFavs) { browse("FAVS") }
        // Extra "On now" nav chip, cloned from the Favourites chip.
        addOnNowNav()

        // Tiles. Catch up and the TV Guide need a username and password login.
        tile(R.id.tileCatchup, R.drawable.ic_tile_catchup, R.string.tile_catchup) {
            if (source.supportsCatchup) open(CatchupActivity::class.java) else toast("Catch up needs a username and password login")
        }
        tile(R.id.tileLive, R.drawable.ic_tile_live_tv, R.string.nav_live) { open(LiveActivity::class.java) }
        tile(R.id.tileGuide, R.drawable.ic_tile_guide, R.string.tile_guide) {
            if (source.supportsEpg) open(EpgActivity::class.java) else toast("The TV Guide needs a username and password login")
        }
        tile(R.id.tileMovies, R.drawable.ic_tile_movies, R.string.nav_movies) { browse("MOVIES") }
        tile(R.id.tileSeries, R.drawable.ic_tile_series, R.string.nav_series) { browse("SERIES") }
        tile(R.id.tileFavs, R.drawable.ic_tile_star, R.string.nav_favs) { browse("FAVS") }
        tile(R.id.tileRecents, R.drawable.ic_tile_history, R.string.tile_recents) { browse("RECENTS") }
        tile(R.id.tileSettings, R.drawable.ic_tile_settings, R.string.tile_settings) { open(SettingsActivity::class.java) }

        // Poster row.
        findViewById<RecyclerView>(R.id.rvPosters).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = posterAdapter
            // No item animations, so swapping rows or toggling a favourite redraws without a
            // change animation.
            itemAnimator = null
        }
        addRowTabs()

        loadPosters()
        // Start d-pad focus on the Live TV tile.
        findViewById<View>(R.id.tileLive).requestFocus()
        // Reading the lazy value here pins it. Without this, the first read would happen in
        // onResume and would capture the new profile, so a profile change would never trigger
        // recreate().
        profileAtStart  // pin the profile this screen was built for

        // Once per launch, offer the profile picker when there's more than one
        // profile; picking one recreates the screen.
        if (!askedProfile && Profiles.all(this).size > 1) {
            askedProfile = true
            ProfileUi.pick(this) { recreate() }
        }
        // Show the provider's popup message, if any.
        ProviderMessages.maybeShowPopup(this)
        // Kick off a background auto-refresh of the data this account uses.
        DataRefresher.onAppStart(this)
        // Live footer status + auto-reload posters when a refresh updates content.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { DataRefresher.status.collect { updateFooter() } }
                launch {
                    // drop(1) skips the value delivered each time collection starts. Without it,
                    // posters would reload on every return to STARTED, on top of the loadPosters
                    // call onCreate already made.
                    DataRefresher.contentVersion.drop(1).collect { loadPosters() }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If the Modern home was switched on meanwhile, hand over to it.
        if (::source.isInitialized && AppSettings.isModernHome(this)) {
            startActivity(Intent(this, ModernHomeActivity::class.java))
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
            finish(); return
        }
        // The profile changed since this screen was built: rebuild it.
        if (::source.isInitialized && Profiles.current(this).id != profileAtStart) {
            recreate(); return
        }
        if (::source.isInitialized) updateFooter()
        // Refresh the row that's showing (Continue watching or Next up).
        if (::source.isInitialized && tabViews.isNotEmpty() && rowTab != RowTab.NEW) showRow(rowTab)
    }

    /** Fill the footer strip (app name, profile, subscription expiry, update status) and the announcement. */
    fun updateFooter() {
        val cfg = RemoteConfig.current
        val info = Sources.account
        val parts = mutableListOf<String>()
        parts += cfg.appName
        // Show the active profile when there's more than one, or it's a Kids profile.
        val prof = Profiles.current(this)
        if (Profiles.all(this).size > 1 || prof.kids)
            parts += prof.name + (if (prof.kids) " (Kids)" else "")
        val days = ProviderMessages.daysLeft()
        when {
            // The day countdown inside the warning window takes precedence over the plain expiry
            // date.
            days != null && days <= cfg.expiryWarnDays ->
                parts += "Subscription ends in $days day${if (days == 1) "" else "s"}"
            info?.expires != null -> parts += "Expires ${info.expires}"
        }
        val st = DataRefresher.status.value
        if (st.running) parts += st.message
        else st.error?.let { parts += "Update failed: $it" }
        findViewById<TextView>(R.id.tvFooter).text = parts.joinToString("  |  ")
        findViewById<TextView>(R.id.tvAnnouncement).apply {
            text = cfg.announcement
            isSelected = true        // start marquee scrolling
        }
        // If we don't have subscription details yet, pull them.
        if (info == null) refreshAccount() else ProviderMessages.maybeWarnExpiry(this)
    }

    private fun refreshAccount() {
        // Only Xtream sources have account details to fetch; other sources leave the footer
        // without expiry.
        val xc = source as? XtreamSource ?: return
        lifecycleScope.launch {
            try {
                Sources.account = xc.authenticate()
                updateFooter()
                // expiry is known now; show it if we're already in the warning window
                ProviderMessages.maybeWarnExpiry(this@HomeActivity)
            } catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (e: Exception) { /* best-effort */ }
        }
    }

    /**
     * Add the "On now" nav chip. Cloned from the Favourites chip's style so it sits
     * in the same row with an identical text look. Inserted right before Favourites.
     */
    private fun addOnNowNav() {
        val favs = findViewById<TextView>(R.id.navFavs)
        val row = favs.parent as ViewGroup
        val chip = TextView(this, null, 0, R.style.NavItem).apply {
            text = "On now"
            // The chip gets its own copy of Favourites' layout params so the two views never share
            // one params object.
            layoutParams = LinearLayout.LayoutParams(favs.layoutParams as LinearLayout.LayoutParams)
            isFocusable = true
            gravity = favs.gravity
            setPadding(favs.paddingLeft, favs.paddingTop, favs.paddingRight, favs.paddingBottom)
            // textSize reads back in pixels but the setter takes sp, so dividing by scaledDensity
            // gives the chip the same size as Favourites.
            @Suppress("DEPRECATION") textSize = favs.textSize / resources.displayMetrics.scaledDensity
            setTextColor(favs.textColors)
            @Suppress("DEPRECATION") background = Ui.navItemBg(this@HomeActivity, accent)
            setOnClickListener { open(OnNowActivity::class.java) }
        }
        // Inserting at Favourites' index places the chip just before it and shifts Favourites one
        // place right.
        row.addView(chip, row.indexOfChild(favs))
    }

    /**
     * Add the Continue watching / Next up / Recently added chip row above the poster
     * row, styled like the nav items (active one lit). Moving focus onto a chip swaps
     * which posters fill the row below.
     */
    private fun addRowTabs() {
        val posterRow = findViewById<View>(R.id.rvPosters).parent as View
        val posterColumn = posterRow.parent as ViewGroup
        val density = resources.displayMetrics.density
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (10 * density).toInt(), 0, 0)
        }
        for (t in RowTab.values()) {
            val tab = TextView(this).apply {
                text = t.label; textSize = 15f
                isFocusable = true
                setPadding((12 * density).toInt(), (5 * density).toInt(), (12 * density).toInt(), (5 * density).toInt())
                @Suppress("DEPRECATION") background = Ui.navItemBg(this@HomeActivity, accent)
                // Moving d-pad focus across the tabs is enough to switch the posters, with no
                // click needed.
                setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showRow(t) }
                // focusing the tab already loads its row, so this click also jumps the
                // d-pad straight into the first poster (OK on a tab = select its row).
                setOnClickListener { showRow(t); this@HomeActivity.findViewById<RecyclerView>(R.id.rvPosters).focusPosition(0) }
            }
            tabViews[t] = tab
            row.addView(tab, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = (8 * density).toInt() })
        }
        // The tab row goes into the poster row's parent, directly above the poster row.
        posterColumn.addView(row, posterColumn.indexOfChild(posterRow))
        (posterRow.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = (4 * density).toInt()
    }

    /** Items that have resume points: movies with a saved position, plus shows still in progress. */
    private fun continueItems(): List<MediaItem> {
        val movies = Library.recents(this)
            .filter { it.section == Section.MOVIES && Positions.get(this, it.key) != null }
            .map { it to Positions.time(this, it.key) }
        val shows = ShowProgress.all(this).filter { !it.nextUp }.map { it.series to it.time }
        // Sorting by time before distinctBy keeps each key's most recent entry. For example, an
        // item at times 50 and 90 appears once, ranked by 90. At most 24 are kept.
        return (movies + shows).sortedByDescending { it.second }.map { it.first }.distinctBy { it.key }.take(24)
    }

    private fun nextUpItems(): List<MediaItem> =
        ShowProgress.all(this).filter { it.nextUp }.map { it.series }.take(24)

    private fun showRow(t: RowTab) {
        rowTab = t
        tabViews.forEach { (tab, v) -> v.isSelected = (tab == t) }   // active chip lit
        posters = when (t) {
            RowTab.CONTINUE -> continueItems()
            RowTab.NEXT -> nextUpItems()
            RowTab.NEW -> latest
        }
        posterAdapter.submit(posters)
        findViewById<TextView>(R.id.tvPostersStatus).text =
            if (posters.isEmpty()) when (t) {
                RowTab.CONTINUE -> "Movies and shows you stop part way show up here."
                RowTab.NEXT -> "When you finish an episode, the next one shows up here."
                RowTab.NEW -> ""
            } else ""
    }

    /** Load the Recently added row, pick the starting tab (Continue > Next up > New), then look for new episodes. */
    fun loadPosters() {
        val status = findViewById<TextView>(R.id.tvPostersStatus)
        status.setText(R.string.loading)
        lifecycleScope.launch {
            try {
                // Kids filtering drops items after the fetch. A window of 16 could leave the row
                // almost empty, so Kids profiles fetch 2000 and keep the first 16 that pass.
                val fetch = if (Profiles.kidsNow) 2000 else 16   // Kids profiles fetch a wider window before filtering
                val movies = Lists.kidsFilter(source, Section.MOVIES, source.latest(Section.MOVIES, fetch)).take(16)
                // A failed series fetch only empties the series half. A failed movies fetch falls
                // through to the error status below.
                val series = try { Lists.kidsFilter(source, Section.SERIES, source.latest(Section.SERIES, fetch)).take(16) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { emptyList() }
                // At most 16 movies + 16 series = 32, merged by date added and cut to the newest
                // 24.
                latest = (movies + series).sortedByDescending { it.added }.take(24)
                status.text = ""
                val startTab = when {
                    continueItems().isNotEmpty() -> RowTab.CONTINUE
                    nextUpItems().isNotEmpty() -> RowTab.NEXT
                    else -> RowTab.NEW
                }
                // A tab other than NEW is kept across reloads. On NEW, including the initial
                // value, the starting tab is picked again.
                showRow(if (rowTab != RowTab.NEW) rowTab else startTab)
                // Check watched series for newly added episodes; refresh the row if any turned up.
                if (ShowProgress.checkForNew(this@HomeActivity, source) && rowTab != RowTab.NEW) showRow(rowTab)
            } catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (e: Exception) {
                status.setText(getString(R.string.err_load, e.message ?: "unknown error"))
            }
        }
    }

    private fun openPoster(pos: Int) {
        // posters may have been replaced since the item was bound, so an out-of-range position is
        // ignored.
        val item = posters.getOrNull(pos) ?: return
        if (item.isSeries) SeriesActivity.open(this, item)
        else if (item.section == Section.MOVIES) MovieActivity.open(this, item)
        else play(source, listOf(item), 0)
    }

    /** Long-press a poster to (un)favourite it. */
    private fun onPosterLongClick(pos: Int) {
        val item = posters.getOrNull(pos) ?: return
        toggleFav(item)
        // Rebinds only the tapped poster so its favourite state redraws.
        posterAdapter.notifyItemChanged(pos)
    }

    private fun toggleFav(item: MediaItem) {
        val nowFav = Library.toggleFavourite(this, item)
        toast(if (nowFav) "Added to favourites" else "Removed from favourites")
    }

    private fun nav(id: Int, action: () -> Unit) {
        findViewById<View>(id).apply {
            @Suppress("DEPRECATION") background = Ui.navItemBg(this@HomeActivity, accent)
            setOnClickListener { action() }
        }
    }

    private fun tile(id: Int, icon: Int, labelRes: Int, action: () -> Unit) {
        val v = findViewById<View>(id)
        @Suppress("DEPRECATION") v.background = Ui.tileBg(this, accent)
        v.findViewById<ImageView>(R.id.tileIcon).setImageResource(icon)
        v.findViewById<TextView>(R.id.tileLabel).setText(labelRes)
        Ui.focusZoom(v, 1.05f)
        v.setOnClickListener { action() }
    }

    private fun open(cls: Class<*>) = startActivity(Intent(this, cls))
    private fun browse(mode: String) =
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("mode", mode))

    companion object {
        // The profile picker is offered automatically only once per launch.
        internal var askedProfile = false
    }
}
