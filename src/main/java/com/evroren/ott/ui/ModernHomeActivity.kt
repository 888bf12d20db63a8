/*
 * Builds a remote-driven home screen: a top bar with navigation, search, settings, profile and
 * expiry controls, a hero panel describing the focused card, and a vertical stack of horizontal
 * card rows. loadRows gathers live channels, resume points, next-up episodes and recently added
 * titles in a coroutine, then showRows rebuilds one header-plus-RecyclerView block per row and
 * restores or sets focus. Each CardAdapter reports focus to onCardFocused, which updates the row
 * counter, scrolls the page and calls showHero. showHero fills in what the card already knows,
 * then fetches provider details after a short debounce into a cache that loadWideArt shares. The
 * rows, rowViews and counters lists are index-aligned and replaced together on every rebuild.
 */
package com.evroren.ott.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.evroren.ott.R
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.ChannelStats
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Profiles
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Section
import com.evroren.ott.data.ShowProgress
import com.evroren.ott.data.Sources
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The "Modern" home layout: a big feature area up top that follows the
 * focused card, and rows of cards to scroll through below it.
 */
class ModernHomeActivity : BaseActivity() {

    /**
     * Set in onCreate from requireSource; onResume checks isInitialized because onCreate can
     * return before assigning it.
     */
    internal lateinit var source: ContentSource
    /**
     * The vertical scroller holding rowsBox; onCardFocused scrolls it so the focused row stays in
     * view.
     */
    private lateinit var rowsScroll: ScrollView
    /**
     * Container that showRows empties and refills with one wrapper per row.
     */
    internal lateinit var rowsBox: LinearLayout
    /**
     * Lazy because it needs the activity as a Context; android.text.format.DateFormat follows the
     * device's 12/24-hour setting.
     */
    private val timeFormat by lazy { DateFormat.getTimeFormat(this) }

    /**
     * The rows currently shown, in screen order; index i matches rowViews[i], counters[i] and the
     * rowIndex given to CardAdapter i.
     */
    private val rows = mutableListOf<Row>()
    /** One view per row, in order — for scrolling the page down as focus moves. */
    internal val rowViews = mutableListOf<View>()
    /**
     * The "n / total" counter in each row header, indexed like rows; showRows sets it to the
     * total, onCardFocused to the position.
     */
    private val counters = mutableListOf<TextView>()

    /** Cached per-item detail for the hero panel (plot, backdrop, rating). */
    private val details = HashMap<String, Details>()
    /** Cached wide backdrop url per item key (null = looked up, none found). */
    private val artCache = HashMap<String, String?>()
    /**
     * Pending hero detail fetch; showHero cancels it on each call so a slow lookup for an earlier
     * card cannot overwrite the hero for the current one.
     */
    private var heroJob: Job? = null

    /**
     * Chooses the hero texts, the hint line and what OK does in openCard.
     */
    internal enum class Kind { CONTINUE, NEXT, CHANNEL, NEW }
    /**
     * One card on a row; sub is the small caption (minutes left, episode name) and fraction the
     * watched share from 0 to 1 that drives the progress bars.
     */
    internal class Card(
        val item: MediaItem,
        val kind: Kind,
        val sub: String = "",
        val fraction: Float = 0f,
        /** Live whats-on detail, fetched after the cards show. */
        var now: EpgEntry? = null,
    )
    /**
     * wide picks the landscape card layout and channels the channel layout (channels wins when
     * both are set); at most one row, the live one, has channels set.
     */
    internal class Row(val title: String, val kind: Kind, val cards: List<Card>, val wide: Boolean, val channels: Boolean = false)
    /**
     * Hero detail from the provider; blank strings and a null art mean nothing was found, and
     * fetchDetails returns exactly that on failure.
     */
    private class Details(val art: String?, val rating: String, val meta: String, val plot: String)

    /**
     * Profile id this screen's lists were built for; onResume recreates the activity once the
     * current profile differs.
     */
    private val profileAtStart by lazy { Profiles.current(this).id }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Everything after here is skipped when the screen hands over or has no source, so later
        // code must not assume the lateinit fields are set.
        super.onCreate(savedInstanceState)
        // With the classic home chosen in Settings, hand straight over to HomeActivity.
        if (!AppSettings.isModernHome(this)) { switchTo(HomeActivity::class.java); return }
        // With no source the activity stops building its UI; onResume then sees source
        // uninitialised and does nothing.
        source = requireSource() ?: return
        // Layout must be set before the findViewById calls below and before buildNav.
        setContentView(R.layout.activity_home_modern)
        rowsScroll = findViewById(R.id.rowsScroll)
        rowsBox = findViewById(R.id.rows)

        // Read once here; the back dialog's title keeps this snapshot's app name.
        val cfg = RemoteConfig.current
        // Top-right logo: the app default, replaced in place by the configured URL.
        findViewById<ImageView>(R.id.ivLogo).also { ivLogo ->
            ivLogo.setImageResource(R.drawable.app_logo)
            // Placeholder and error are both the bundled logo, so a slow or failing URL leaves the
            // default logo showing.
            cfg.logoUrl?.let { coil.Coil.imageLoader(ivLogo.context).enqueue(
                ImageRequest.Builder(ivLogo.context).data(it).target(ivLogo)
                    .placeholder(R.drawable.app_logo).error(R.drawable.app_logo).build()) }
        }
        // The hero tag and hero progress bar take the theme accent, the tag a little lighter so it
        // reads on the dark backdrop.
        findViewById<TextView>(R.id.tvHeroTag).setTextColor(Ui.lighten(accent, 0.25f))
        findViewById<ProgressBar>(R.id.heroProgress).progressTintList = ColorStateList.valueOf(accent)

        // Nav items are added in code; their order matters because showRows focuses child 1 when
        // there is nothing to show.
        buildNav()
        iconButton(R.id.btnModernSearch) { open(SearchActivity::class.java) }
        iconButton(R.id.btnModernSettings) { open(SettingsActivity::class.java) }
        // The round profile button: initial + focus ring, click switches profiles.
        findViewById<TextView>(R.id.btnAvatar).apply {
            // Focused state draws a lighter accent disc with a white ring; otherwise a plain
            // accent disc.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    oval(Ui.lighten(accent, 0.15f), 0xFFFFFFFF.toInt()))
                addState(intArrayOf(), oval(accent, null))
            }
            // After a profile is picked the activity is recreated, so all rows are rebuilt for the
            // new profile.
            setOnClickListener { ProfileUi.pick(this@ModernHomeActivity) { recreate() } }
        }
        // The expiry notice; click opens the renewal info.
        findViewById<TextView>(R.id.chipExpiry).apply {
            // Amber outline normally, amber tint with a white ring when focused.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), round(0x40E0A040, 0xFFFFFFFF.toInt()))
                addState(intArrayOf(), round(0x00000000, 0xFFE0A040.toInt()))
            }
            setOnClickListener { ProviderMessages.showRenew(this@ModernHomeActivity) }
        }
        // On the top level the back key asks before closing the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Registered with this activity as owner, so it is active only while the activity is
            // started.
            override fun handleOnBackPressed() {
                // Focus goes to "Stay", so an accidental OK press on a remote keeps the app open.
                AlertDialog.Builder(this@ModernHomeActivity)
                    .setTitle("Leave ${cfg.appName}?")
                    .setMessage("Do you want to leave the app?")
                    .setPositiveButton("Leave") { _, _ -> finishAffinity() }
                    .setNegativeButton("Stay", null)
                    .show().getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
            }
        })

        // Pin the profile this screen was built for.
        profileAtStart
        // Profile picker on start, once, when there is more than one profile.
        if (!HomeActivity.askedProfile && Profiles.all(this).size > 1) {
            // The flag lives on HomeActivity's companion, shared with the classic home, so the
            // picker appears once no matter which home opens first.
            HomeActivity.askedProfile = true
            // Runs after profileAtStart was pinned above; choosing another profile recreates the
            // screen, and the new instance pins the new id.
            ProfileUi.pick(this) { recreate() }
        }

        // Called once per creation of this screen; maybeShowPopup decides itself whether anything
        // is shown.
        ProviderMessages.maybeShowPopup(this)
        // Background refresh; its status line follows, and new content reloads the rows, while the
        // screen is started.
        com.evroren.ott.data.DataRefresher.onAppStart(this)
        // repeatOnLifecycle cancels observeRefresh when the screen stops and restarts it on start,
        // so refresh updates only touch a visible screen.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeRefresh(this@ModernHomeActivity)
            }
        }
        // First load, no focus to restore; showRows then shows the hero for the first card.
        loadRows(keepFocus = false)
    }

    override fun onResume() {
        super.onResume()
        // onCreate returned early (hand-over or no source), so there is no UI to update.
        if (!::source.isInitialized) return
        // The home style may have been changed in Settings while this screen was in the
        // background.
        if (!AppSettings.isModernHome(this)) { switchTo(HomeActivity::class.java); return }
        // A switch away from our profile means the lists are stale, so recreate.
        if (Profiles.current(this).id != profileAtStart) { recreate(); return }
        // Refreshes the status line, announcement and avatar initial, which can change while
        // another screen is open.
        updateStatus()
        updateAccountBits()
        // The first resume follows onCreate's own loadRows, so it is skipped; later resumes reload
        // to pick up new positions and favourites and keep the focused card.
        if (resumedOnce) loadRows(keepFocus = true)
        resumedOnce = true
    }
    /**
     * False until the first onResume has run.
     */
    private var resumedOnce = false

    /**
     * Replaces this screen with cls without an animation, so the hand-over is not seen.
     */
    private fun switchTo(cls: Class<*>) {
        // Start before finish so the task never has no activity.
        startActivity(Intent(this, cls))
        overridePendingTransition(0, 0)
        finish()
    }

    // ---- Nav bar ---------------------------------------------------------------

    private fun buildNav() {
        // Nav bar container from the layout; one TextView per entry is appended below.
        val nav = findViewById<LinearLayout>(R.id.navRow)
        // A null action marks the current page; it is drawn selected and its click moves focus
        // down to the cards.
        val items = listOf<Pair<String, (() -> Unit)?>>(
            "Home" to null,
            "Live TV" to { open(LiveActivity::class.java) },
            "Guide" to {
                // Guide and Catch up are gated on source capabilities; unsupported sources get a
                // toast instead of an empty screen.
                if (source.supportsEpg) open(EpgActivity::class.java)
                else toast("The TV Guide needs a username and password login")
            },
            "Movies" to { browse("MOVIES") },
            "Series" to { browse("SERIES") },
            "Catch up" to {
                if (source.supportsCatchup) open(CatchupActivity::class.java)
                else toast("Catch up needs a username and password login")
            },
            "My list" to { browse("FAVS") },
        )
        // Dark text on the light focused pill, light grey text otherwise.
        val color = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(0xFF15181D.toInt(), 0xFFD5DBE3.toInt()))
        items.forEach { (label, action) ->
            nav.addView(TextView(this).apply {
                text = label
                textSize = 14f
                isFocusable = true
                // Only "Home" gets the selected state, which draws the faint pill that marks the
                // current page.
                isSelected = action == null
                setTextColor(color)
                setPadding(dp(13), dp(7), dp(13), dp(7))
                // State order matters: a StateListDrawable takes the first match, so focused wins
                // over selected and the empty state set is the fallback.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), pill(0xFFF2F2F2.toInt()))
                    addState(intArrayOf(android.R.attr.state_selected), pill(0x26FFFFFF))
                    addState(intArrayOf(), pill(0x00000000))
                }
                setOnClickListener {
                    // Clicking Home with no rows does nothing, since focusFirstCard needs at least
                    // one row.
                    if (action == null) focusFirstCard() else action()
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(2) })
        }
    }

    /**
     * Gives a top-bar icon a round focus background: faint disc at rest, brighter disc with a
     * white ring when focused.
     */
    private fun iconButton(id: Int, action: () -> Unit) {
        findViewById<ImageView>(id).apply {
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), oval(0x33FFFFFF, 0xFFFFFFFF.toInt()))
                addState(intArrayOf(), oval(0x14FFFFFF, null))
            }
            setOnClickListener { action() }
        }
    }

    internal fun updateStatus() {
        // Reads the refresher's latest status snapshot; the refresh observer calls this again on
        // each change.
        val st = com.evroren.ott.data.DataRefresher.status.value
        findViewById<TextView>(R.id.tvRefresh).apply {
            // Running shows the progress message, a failed run shows "Update failed", and an idle,
            // error-free state shows nothing.
            text = when { st.running -> st.message; st.error != null -> "Update failed"; else -> "" }
            // GONE rather than INVISIBLE so an empty status line takes no space.
            visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        val cfg = RemoteConfig.current
        val ann = findViewById<TextView>(R.id.tvModernAnnouncement)
        // The announcement comes from the remote config, which may have changed since the last
        // call.
        ann.text = cfg.announcement
        ann.visibility = if (cfg.announcement.isNullOrBlank()) View.GONE else View.VISIBLE
        // Selected, so a long announcement scrolls as a marquee.
        ann.isSelected = true
        val prof = Profiles.current(this)
        // First letter of the trimmed name, uppercased, e.g. " anna" gives "A"; a blank name shows
        // "?".
        findViewById<TextView>(R.id.btnAvatar).text =
            prof.name.trim().take(1).uppercase().ifBlank { "?" }
    }

    /** Expiry chip. */
    internal fun updateAccountBits() {
        // No account info yet: for an XtreamSource it is fetched in the background, and no chip is
        // updated on this call.
        if (Sources.account == null) {
            val xt = source as? com.evroren.ott.data.XtreamSource ?: return
            // For any other source type the chip is left as it is.
            lifecycleScope.launch { refreshAccount(xt) }
            return
        }
        // Days until the subscription ends, or null when unknown.
        val days = ProviderMessages.daysLeft()
        findViewById<TextView>(R.id.chipExpiry).apply {
            // Shown only inside the warning window: with expiryWarnDays 7, 10 days left hides the
            // chip and 3 shows it; a null day count hides it.
            visibility = if (days != null && days <= RemoteConfig.current.expiryWarnDays) View.VISIBLE else View.GONE
            text = when {
                days == null -> ""
                // Zero or negative days means it has ended, e.g. -2 shows "Subscription ended".
                days <= 0 -> "Subscription ended"
                days == 1 -> "1 day left"
                else -> "$days days left"
            }
        }
        // Runs on every call; maybeWarnExpiry decides whether to warn.
        ProviderMessages.maybeWarnExpiry(this)
    }

    // ---- Rows -------------------------------------------------------------------

    internal fun loadRows(keepFocus: Boolean) {
        // Only the very first load shows "loading"; refreshes keep the old rows on screen until
        // the new ones are ready.
        val empty = findViewById<TextView>(R.id.tvModernStatus)
        if (rows.isEmpty()) empty.setText(R.string.loading)
        // Remember the focused card before the rows are rebuilt.
        val anchorKey = if (keepFocus) currentFocusKey() else null
        // Launched in lifecycleScope, so leaving the activity cancels the load before it touches
        // views.
        lifecycleScope.launch {
            try {
                // Rows are added in display order: live channels, continue watching, next up, new
                // movies, new series; empty sections are left out.
                val built = mutableListOf<Row>()
                // The library is read per call, so favourites toggled with a long press appear
                // after the next reload.
                val favLive = Library.favourites(this@ModernHomeActivity).filter { it.isLive }
                val recLive = Library.recents(this@ModernHomeActivity).filter { it.isLive }

                // One channel row: the favourite channels when there are any,
                // else the recently watched ones.
                val chans = orderChannels(favLive.ifEmpty { recLive }, recLive).take(20)
                // The row title states the same order setting that orderChannels sorts by.
                val orderLabel = if (AppSettings.liveRowOrder(this@ModernHomeActivity) == "recent")
                    "Recently watched" else "Most watched"
                // No live favourites and no live recents means no channel row at all.
                if (chans.isNotEmpty()) {
                    val title = if (favLive.isNotEmpty()) "Live now  ·  Favourite channels  ·  $orderLabel first" else "Live now  ·  Recently watched"
                    // Channel cards start without guide data; loadNowPlaying fills card.now after
                    // the rows show.
                    built += Row(title, Kind.CHANNEL, chans.map { Card(it, Kind.CHANNEL) }, wide = false, channels = true)
                }

                // Continue and next-up rows use the wide landscape cards with progress bars.
                continueCards().takeIf { it.isNotEmpty() }?.let {
                    built += Row("Continue watching", Kind.CONTINUE, it, wide = true)
                }
                nextUpCards().takeIf { it.isNotEmpty() }?.let {
                    built += Row("Next up", Kind.NEXT, it, wide = true)
                }

                // Read once, so both catalogue calls below use the same kids setting.
                val kidsNow = Profiles.kidsNow
                // A kids profile asks for the whole catalogue so the filter has enough to pick from.
                // Parental control for a kids profile: never recommend a title it may not open.
                suspend fun safe(section: Section) = runCatching {
                    // A kids profile asks for 2000 titles before filtering, so the 20 kept can
                    // still fill a row after many are removed; others ask for 20.
                    Lists.kidsFilter(source, section, source.latest(section, if (kidsNow) 2000 else 20)).take(20)
                }.getOrDefault(emptyList())
                val movies = safe(Section.MOVIES)
                val series = safe(Section.SERIES)
                movies.takeIf { it.isNotEmpty() }?.let { built += Row("Recently added movies", Kind.NEW, it.map { c -> Card(c, Kind.NEW) }, wide = false) }
                series.takeIf { it.isNotEmpty() }?.let { built += Row("Recently added series", Kind.NEW, it.map { c -> Card(c, Kind.NEW) }, wide = false) }

                // Empty status text clears both the loading message and an earlier error.
                val status = findViewById<TextView>(R.id.tvModernStatus)
                status.text = if (built.isEmpty()) "Nothing to show yet. Pick Live TV, Movies or Series above." else ""
                // Replaces rows, views and counters in one go; the channel lookup below indexes
                // the new rows list.
                showRows(built, anchorKey)
                // The whats-on detail lands a beat later — rows appear at once.
                rows.indexOfFirst { it.channels }.takeIf { it >= 0 }?.let { ri -> launch { loadNowPlaying(rows[ri], ri) } }
                // New episodes found after the rows show trigger one more reload that keeps focus.
                checkForNewEpisodes()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a load stopped by the lifecycle is not shown as an
                // error.
                throw e
            } catch (e: Exception) {
                // Other failures replace the status text with the formatted error, falling back to
                // "unknown error" when there is no message.
                findViewById<TextView>(R.id.tvModernStatus).text = getString(R.string.err_load, e.message ?: "unknown error")
            }
        }
    }

    /** Sorts the channels in the user's chosen order — "most watched"
     *  (count, then recency) or just recency. */
    private fun orderChannels(favs: List<MediaItem>, recents: List<MediaItem>): List<MediaItem> {
        // Position in the recents list, 0 for the most recent; used both as a watch-count fallback
        // and as a recency tiebreak.
        val recencyRank = recents.withIndex().associate { it.value.key to it.index }
        // One timestamp for the whole sort keeps the fallback times consistent between
        // comparisons.
        val now = System.currentTimeMillis()
        // Watch count from ChannelStats, with a recents-only channel lifted to 1 so it ranks above
        // channels never watched.
        fun watchCount(item: MediaItem): Int {
            val counted = ChannelStats.get(this, item.key).first
            // A channel only in the recents list counts once.
            return if (counted == 0 && (recencyRank[item.key] ?: -1) >= 0) 1 else counted
        }
        // "recent" sorts by last watch time only; any other value sorts by watch count, then last
        // watch time.
        val byChoice = if (AppSettings.liveRowOrder(this) == "recent") {
            compareByDescending<MediaItem> { lastWatched(recencyRank, now, it) }
        } else {
            // Ties broken by recency.
            compareByDescending<MediaItem> { watchCount(it) }
                .thenByDescending { lastWatched(recencyRank, now, it) }
        }
        // Only the channels passed in as favs are sorted; recents only feed the keys. sortedWith
        // is stable, so full ties keep their input order.
        return favs.sortedWith(byChoice)
    }

    /** Last watch time from the stats, else a time before the stats era,
     *  ordered by the position in the recents list. */
    internal fun lastWatched(recencyRank: Map<String, Int>, now: Long, item: MediaItem): Long {
        // The second field of the stats pair is taken as the last watch time; 0 means none
        // recorded.
        val stat = ChannelStats.get(this, item.key).second
        if (stat > 0L) return stat
        // A channel that is in neither the stats nor recents gets 0 and sorts last.
        val pos = recencyRank[item.key] ?: return 0L
        // Places recents-only channels just over 30 days before now, one millisecond apart by
        // rank: rank 0 gives now minus 30 days, rank 2 is 2 ms older, so any stats time from the
        // last 30 days outranks them.
        return now - 30 * 24 * 3_600_000L - pos
    }

    /**
     * Catches DPAD_DOWN before focus search runs, so focus cannot leave the last row for something
     * below it.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Swallow DOWN while the last row has focus.
        if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
            event.action == android.view.KeyEvent.ACTION_DOWN &&
            rowViews.isNotEmpty() && rowViews.last().hasFocus()) return true
        // Every other key, including key-up events, is handled normally.
        return super.dispatchKeyEvent(event)
    }

    /** Movies to resume + series to continue. */
    private fun continueCards(): List<Card> {
        // Only movies in recents with a saved position count; finished or never-started ones drop
        // out here.
        val movies = Library.recents(this)
            .filter { it.section == Section.MOVIES && Positions.get(this, it.key) != null }
            .map { m ->
                // Minutes left, from the saved position and the watched fraction.
                val pos = Positions.get(this, m.key)
                // Minutes left = (position / fraction − position) / 60000. Example: position
                // 1,800,000 ms at fraction 0.25 gives a total of 7,200,000 ms and 90 min left.
                val left = if (pos != null) {
                    val frac = Positions.fraction(this, m.key) ?: 0f
                    // A zero fraction would divide by zero, so it gives no estimate.
                    if (frac > 0f) ((pos / frac - pos) / 60_000).toLong() else null
                } else null
                // Less than one whole minute left, or no estimate, shows just "Movie".
                val sub = if (left != null && left > 0) "$left min left" else "Movie"
                // Triple of card, time of last play and item key, so movies and shows can be
                // sorted and de-duplicated together.
                Triple(Card(m, Kind.CONTINUE, sub, Positions.fraction(this, m.key) ?: 0f), Positions.time(this, m.key), m.key)
            }
        // Shows with nextUp set go to the Next up row instead, so a show appears in only one of
        // the two rows.
        val shows = ShowProgress.all(this).filter { !it.nextUp }.map { p ->
            Triple(Card(p.series, Kind.CONTINUE, p.episode.ifBlank { "Continue" }, p.fraction), p.time, p.series.key)
        }
        // Newest watched first, one card per item.
        return (movies + shows).sortedByDescending { it.second }.distinctBy { it.third }.take(20).map { it.first }
    }

    /**
     * Same ShowProgress list as continueCards, keeping only the nextUp entries, in the order
     * ShowProgress returns them, at most 20.
     */
    private fun nextUpCards(): List<Card> = ShowProgress.all(this).filter { it.nextUp }.map { p ->
        val sub = when {
            // fresh marks a newly released episode; its "New episode" prefix is what showHero
            // checks for the NEW EPISODE tag.
            p.fresh && p.episode.isNotBlank() -> "New episode: ${p.episode}"
            p.episode.isNotBlank() -> "Next: ${p.episode}"
            else -> "Next episode"
        }
        // No fraction is passed, so next-up cards never draw a progress bar.
        Card(p.series, Kind.NEXT, sub)
    }.take(20)

    /**
     * Checks the followed shows for new episodes. Finding one refreshes the
     * rows. Runs after the rows are already on screen.
     */
    private fun checkForNewEpisodes() {
        // Runs in its own coroutine after the rows are shown, so the network check never delays
        // the first paint.
        lifecycleScope.launch {
            // checkForNew reports true when something new was found; only then are the rows
            // rebuilt.
            if (ShowProgress.checkForNew(this@ModernHomeActivity, source)) {
                loadRows(keepFocus = true)
            }
        }
    }

    /**
     * The focused card's "row:key" tag, or null when focus is on a view without a String tag, such
     * as the nav items, which get none.
     */
    private fun currentFocusKey(): String? {
        val f = currentFocus ?: return null
        return f.tag as? String
    }

    /**
     * Rebuilds the whole row area; the old adapters and views are dropped, so callers must not
     * keep row or view indices across a call.
     */
    private fun showRows(built: List<Row>, anchorKey: String?) {
        // rows, rowViews and counters are cleared and refilled together to keep their indices
        // aligned.
        rows.clear()
        rows.addAll(built)
        rowsBox.removeAllViews()
        rowViews.clear()
        counters.clear()

        built.forEachIndexed { index, row ->
            val wrap = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zooming cards bleed past the row's edges — without this the
                // top and the sides get clipped and the selected card looks cut off.
                clipChildren = false
                clipToPadding = false
                // Bottom padding spaces the rows apart.
                setPadding(0, 0, 0, dp(14))
            }
            val head = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 0, dp(32), dp(8))
            }
            head.addView(TextView(this).apply {
                text = row.title
                textSize = 16f
                setTextColor(0xFFFFFFFF.toInt())
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Starts as the card total; onCardFocused turns it into "position / total".
            val count = TextView(this).apply {
                textSize = 14f
                setTextColor(0xFF8E98A6.toInt())
                text = "${row.cards.size}"
            }
            head.addView(count)
            wrap.addView(head)

            // A RecyclerView per row, so long rows only create views for the cards on screen.
            val inner = RecyclerView(this).apply {
                // The EdgeLockLayoutManager is used for horizontal scrolling.
                layoutManager = EdgeLockLayoutManager(this@ModernHomeActivity, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL)
                // No item animator, so payload updates from loadNowPlaying redraw without a change
                // flash.
                itemAnimator = null
                clipToPadding = false
                clipChildren = false
                setPadding(0, dp(4), dp(32), dp(4))
                // The adapter gets the row index so card tags and focus callbacks know which row
                // they belong to.
                adapter = CardAdapter(index, row)
            }
            wrap.addView(inner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            rowsBox.addView(wrap)
            rowViews.add(wrap)
            counters.add(count)
        }

        // First paint: hero follows the first card.
        if (anchorKey == null && built.isNotEmpty() && built[0].cards.isNotEmpty()) {
            // First paint only: the first counter reads "1 / N" and the hero shows the first card
            // before focus arrives.
            counters.firstOrNull()?.let { it.text = "1 / ${built[0].cards.size}" }
            showHero(built[0], built[0].cards[0])
        }

        // Posted so the RecyclerViews have laid out their children before focus is requested.
        rowsBox.post {
            // 1) Prefer restoring exactly what was focused (refresh case).
            if (anchorKey != null) {
                // Matches the saved tag against each card's key; the row index is part of the key,
                // so an item now in another row is not matched.
                for ((ri, row) in built.withIndex()) {
                    val ci = row.cards.indexOfFirst { cardKey(ri, it) == anchorKey }
                    // The first match wins, then focus placement stops.
                    if (ci >= 0) { focusCard(ri, ci); return@post }
                }
            }
            // 2) Otherwise focus the first card — on a first load only if
            //    neither the rows nor the top bar already have focus.
            if (anchorKey == null && (rowsBox.hasFocus() || findViewById<View>(R.id.topBar).hasFocus())) return@post
            focusFirstCard()
        }

        // Nothing to show: hand focus to the nav bar right away.
        if (built.isEmpty()) {
            // Child 1 is "Live TV", the entry right after Home.
            findViewById<LinearLayout>(R.id.navRow).getChildAt(1)?.requestFocus()
        }
    }

    /**
     * The row index keeps keys unique when the same item is on two rows, e.g. "0:abc" and "3:abc".
     */
    private fun cardKey(row: Int, c: Card) = "$row:${c.item.key}"

    /**
     * Used on first load, for the Home nav entry, and when a refreshed card can no longer be
     * found.
     */
    private fun focusFirstCard() {
        if (rows.isNotEmpty()) focusCard(0, 0)
    }

    private fun focusCard(row: Int, pos: Int) {
        // Returns quietly when the row index is out of range or the wrapper's second child is not
        // a RecyclerView.
        val rv = (rowViews.getOrNull(row) as? ViewGroup)?.getChildAt(1) as? RecyclerView ?: return
        rv.focusPosition(pos)
    }

    /**
     * Called from a card's focus listener with its current adapter position.
     */
    private fun onCardFocused(row: Int, pos: Int) {
        val r = rows.getOrNull(row) ?: return
        // Position is 0-based, the counter 1-based: the third card of 12 reads "3 / 12".
        counters.getOrNull(row)?.text = "${pos + 1} / ${r.cards.size}"
        // Keep the row on screen: scroll the page to the focused row's top edge.
        rowViews.getOrNull(row)?.let {
            // it.top is the wrapper's offset inside rowsBox, so the focused row's header is
            // scrolled to the top of the view.
            rowsScroll.smoothScrollTo(0, it.top)
        }
        // The card comes from this screen's rows list, the same one the adapter binds.
        showHero(r, r.cards[pos])
    }

    // ---- Hero panel ---------------------------------------------------------------

    internal fun showHero(row: Row, c: Card) {
        val tag = findViewById<TextView>(R.id.tvHeroTag)
        val title = findViewById<TextView>(R.id.tvHeroTitle)
        val rating = findViewById<TextView>(R.id.tvHeroRating)
        val meta = findViewById<TextView>(R.id.tvHeroMeta)
        val plot = findViewById<TextView>(R.id.tvHeroPlot)
        val progWrap = findViewById<View>(R.id.heroProgressRow)
        val progBar = findViewById<ProgressBar>(R.id.heroProgress)
        val progText = findViewById<TextView>(R.id.tvHeroProgress)
        val hint = findViewById<TextView>(R.id.tvHeroHint)
        val art = findViewById<ImageView>(R.id.ivHeroBackdrop)

        // Cancelling first means a debounced fetch for the previous card never lands on this
        // card's hero.
        heroJob?.cancel()
        // Live channels have their own hero built from card.now; the detail cache and backdrop are
        // not used.
        if (c.kind == Kind.CHANNEL) {
            // The live hero = the whats-on panel: programme title, airing
            // time, live progress, description.
            val now = c.now
            tag.text = "LIVE NOW  ·  ${c.item.name.uppercase()}"
            title.text = now?.title ?: c.item.name
            rating.visibility = View.GONE
            // Start and end in the device's time format, e.g. "20:00 – 21:30".
            meta.text = if (now == null) "No guide information"
                else "${timeFormat.format(Date(now.start))} – ${timeFormat.format(Date(now.end))}"
            plot.text = now?.description ?: ""
            // liveFraction returns null for a programme not yet started or with a bad time span,
            // which hides the bar.
            val frac = now?.let { liveFraction(it) }
            progWrap.visibility = if (frac != null) View.VISIBLE else View.GONE
            // The fraction is scaled by 1000 to an integer progress value: 0.5 gives 500.
            progBar.progress = ((frac ?: 0f) * 1000).toInt()
            progText.text = now?.let {
                // Remaining whole minutes, floored at 0 so an overrun shows "0 min left".
                val min = ((it.end - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
                "$min min left"
            } ?: ""
            // The hint depends on whether the channel is already a favourite, which is what a long
            // press toggles.
            hint.text = if (Library.isFavourite(this, c.item)) "OK to watch  ·  Hold OK to remove from favourites"
                else "OK to watch  ·  Hold OK for favourites"
            art.animate().alpha(0f).setDuration(150).start()  // channels show no backdrop
            return
        }
        tag.text = when (c.kind) {
            Kind.CONTINUE -> "CONTINUE WATCHING"
            // Next-up cards are tagged "NEW EPISODE" when nextUpCards gave them the "New episode"
            // caption.
            Kind.NEXT -> if (c.sub.startsWith("New episode")) "NEW EPISODE" else "NEXT UP"
            else -> if (c.item.isSeries) "NEW SERIES" else "NEW MOVIE"
        }
        title.text = c.item.name
        // Only continue cards with some progress show the hero bar.
        progWrap.visibility = if (c.kind == Kind.CONTINUE && c.fraction > 0f) View.VISIBLE else View.GONE
        progBar.progress = (c.fraction * 1000).toInt()
        progText.text = c.sub
        hint.text = when (c.kind) {
            Kind.CONTINUE -> "OK to resume  ·  Hold OK for favourites"
            // Strips the caption's prefix to name the episode; a card captioned "Next episode"
            // keeps that text.
            Kind.NEXT -> "OK to play ${c.sub.removePrefix("Next: ").removePrefix("New episode: ")}  ·  Hold OK for favourites"
            else -> "OK for details  ·  Hold OK for favourites"
        }

        // A cache hit fills the hero at once with no delay or request.
        val cached = details[c.item.key]
        if (cached != null) { fillHero(rating, meta, c, plot, art, cached); return }

        // Provider detail (plot, rating, wide backdrop) — fetched once per
        // item, debounced so skimming the row doesn't fire a request per card.
        rating.visibility = View.GONE
        // Continue and next-up cards show their caption as meta while loading; fillHero keeps it
        // in front of the provider meta.
        meta.text = if (c.kind == Kind.CONTINUE || c.kind == Kind.NEXT) c.sub else ""
        plot.text = ""
        heroJob = lifecycleScope.launch {
            // 300 ms debounce: moving on within that time makes the next showHero cancel this job
            // before any request is sent.
            delay(300)
            val d = fetchDetails(c.item)
            // The result is cached even when empty, so a failed or empty lookup is not repeated
            // for that item.
            details[c.item.key] = d
            fillHero(rating, meta, c, plot, art, d)
        }
    }

    /**
     * Fills the hero from the fetched details; the hero texts set earlier stay.
     */
    private fun fillHero(rating: TextView, meta: TextView, c: Card, plot: TextView, art: ImageView, d: Details) {
        // Provider rating first, then the item's own; a value that is not a number or not above 0
        // hides the badge.
        val score = d.rating.ifBlank { c.item.rating ?: "" }.toDoubleOrNull()?.takeIf { it > 0 }
        rating.visibility = if (score != null) View.VISIBLE else View.GONE
        // One decimal in US format, e.g. "8" shows as "8.0".
        rating.text = score?.let { String.format(java.util.Locale.US, "%.1f", it) }
        // Caption and provider meta joined with a bullet, blanks dropped, e.g. "S2 E4  •  2019  •
        // 3 seasons".
        meta.text = listOf(if (c.kind == Kind.CONTINUE || c.kind == Kind.NEXT) c.sub else "", d.meta)
            .filter { it.isNotBlank() }.joinToString("  •  ")
        plot.text = d.plot
        // Wide backdrop when the provider has one; otherwise the item's poster.
        coil.Coil.imageLoader(art.context).enqueue(
            ImageRequest.Builder(art.context).data(d.art ?: c.item.logo).target(art).crossfade(true).build())
        // Fades the backdrop back in after a channel hero faded it out.
        art.animate().alpha(1f).setDuration(150).start()
    }

    /**
     * Builds hero Details from the provider; each of its paths returns a value, empty when the
     * provider has nothing.
     */
    private suspend fun fetchDetails(item: MediaItem): Details {
        return try {
            if (item.isSeries) {
                // A null series info becomes empty Details, which showHero caches like any other
                // result.
                val d = source.seriesInfo(item) ?: return Details(null, "", "", "")
                // Backdrop first, else the cover. Meta is year, season count and genre: one season
                // shows "1 season", three "3 seasons".
                Details(d.backdrop ?: d.cover, d.rating,
                    listOf(d.year, d.seasons.takeIf { it.isNotEmpty() }?.let { "${it.size} season${if (it.size == 1) "" else "s"}" }, d.genre)
                        .filter { !it.isNullOrBlank() }.joinToString("  •  "),
                    d.plot)
            } else {
                val d = source.movieInfo(item) ?: return Details(null, "", "", "")
                // Backdrop first, else the poster. A blank release date falls back to the year.
                Details(d.backdrop ?: d.poster, d.rating,
                    listOf(d.releaseDate?.ifBlank { null } ?: d.year, d.duration, d.genre)
                        .filter { !it.isNullOrBlank() }.joinToString("  •  "),
                    d.plot)
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { Details(null, "", "", "") }
    }

    /**
     * Share of a programme already aired. Example: start 1000, end 3000, now 2000 gives 0.5.
     */
    private fun liveFraction(e: EpgEntry): Float? {
        val now = System.currentTimeMillis()
        // An empty or reversed span, or a programme not yet begun, gives null instead of a
        // fraction.
        if (e.end <= e.start || now < e.start) return null
        // Clamped to 1 so a programme past its end shows a full bar.
        return ((now - e.start).toFloat() / (e.end - e.start)).coerceIn(0f, 1f)
    }

    /**
     * Whats-on for the channel row; the cards are updated in place once it
     * arrives.
     */
    private fun loadNowPlaying() {
        // Only the channel row, if any, is loaded.
        val row = rows.indexOfFirst { it.channels }.takeIf { it >= 0 } ?: return
        val r = rows[row]
        lifecycleScope.launch {
            // One lookup per channel runs in parallel; coroutineScope waits for all of them before
            // the row is refreshed.
            coroutineScope {
                // Each result is written into the shared Card objects, which the adapter reads on
                // rebind; a null result leaves card.now as it was.
                r.cards.map { card ->
                    async { com.evroren.ott.data.EpgCache.forChannel(this@ModernHomeActivity, source, card.item)?.let { card.now = it } }
                }.awaitAll()
            }
            // Refresh only the changed part of the row.
            ((rowViews.getOrNull(row) as? ViewGroup)?.getChildAt(1) as? RecyclerView)?.adapter
                ?.notifyItemRangeChanged(0, r.cards.size, "now")
        }
    }

    /**
     * Wide backdrop for a landscape card, looked up once per item and cached.
     * The poster shows meanwhile and stays when nothing is found; the backdrop
     * is painted only if the view still shows that card.
     */
    private fun loadWideArt(img: ImageView, item: MediaItem, row: Int, pos: Int) {
        // containsKey tells "looked up, nothing found" (a null value, which falls back to the
        // poster) from "never looked up".
        if (artCache.containsKey(item.key)) {
            coil.Coil.imageLoader(img.context).enqueue(ImageRequest.Builder(img.context).data(artCache[item.key] ?: item.logo).target(img).error(R.drawable.ic_placeholder).fallback(R.drawable.ic_placeholder).build())
            return
        }
        // Set the poster immediately (fills while the lookup runs).
        coil.Coil.imageLoader(img.context).enqueue(
            ImageRequest.Builder(img.context).data(item.logo).target(img)
                .error(R.drawable.ic_placeholder).fallback(R.drawable.ic_placeholder).build())
        // A hero fetch already done for this item is reused, and this fetch is also stored for the
        // hero.
        lifecycleScope.launch {
            // Reuse the same fetch as the hero if already done, else do it.
            val d = details[item.key] ?: fetchDetails(item).also { details[item.key] = it }
            artCache[item.key] = d.art
            // The backdrop is only painted when one exists and the image is still attached.
            if (d.art != null && img.isAttachedToWindow) {
                // Guard against the card having been recycled to another item.
                val here = (img.parent?.parent as? View)?.tag
                // The backdrop is painted only if that tag still matches the card at row/pos; a
                // view rebound to another card is left alone.
                if (here == cardKey(row, rows.getOrNull(row)?.cards?.getOrNull(pos) ?: return@launch)) {
                    coil.Coil.imageLoader(img.context).enqueue(
                        ImageRequest.Builder(img.context).data(d.art).target(img).crossfade(true).build())
                }
            }
        }
    }

    // ---- Actions ---------------------------------------------------------------------

    private fun openCard(row: Row, c: Card) {
        // Continue and next-up cards play or resume; new titles open their detail screens.
        when (c.kind) {
            Kind.CONTINUE, Kind.NEXT -> {
                // Series go to the series screen; a movie plays directly as a one-item list.
                if (c.item.isSeries) SeriesActivity.open(this, c.item, true)
                else play(source, listOf(c.item), 0, Players.Kind.MOVIES)
            }
            Kind.CHANNEL -> {
                // The whole channel row becomes the playlist, starting at the chosen channel; a
                // missing key starts at index 0.
                val list = row.cards.map { it.item }
                val i = list.indexOfFirst { it.key == c.item.key }
                play(source, list, i.coerceAtLeast(0), Players.Kind.LIVE)
            }
            Kind.NEW -> if (c.item.isSeries) SeriesActivity.open(this, c.item) else MovieActivity.open(this, c.item)
        }
    }

    /**
     * Binds one row's cards; inner, so it can reach the activity's helpers, accent and rows.
     */
    private inner class CardAdapter(val rowIndex: Int, val row: Row) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = row.cards.size
        /**
         * Channel rows use type 2 and wide rows type 1, everything else the poster type 0; one row
         * uses one type for all its cards.
         */
        override fun getItemViewType(position: Int) =
            if (row.channels) 2 else if (row.wide) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = when (viewType) {
                // Layouts are inflated without attaching; the RecyclerView adds them.
                1 -> inflater.inflate(R.layout.item_wide_card, parent, false)
                2 -> inflater.inflate(R.layout.item_channel_card, parent, false)
                else -> inflater.inflate(R.layout.item_poster_grid, parent, false).also { v ->
                    // The layout is sized for the grid screens; here a poster
                    // gets a fixed card size of its own.
                    v.layoutParams = RecyclerView.LayoutParams(dp(118), RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                        marginEnd = dp(10)
                    }
                    v.background = androidx.core.content.ContextCompat.getDrawable(v.context, R.drawable.episode_card_bg)
                    v.findViewById<View>(R.id.ivLogo).layoutParams.height = dp(168)
                }
            }
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val c = row.cards[position]
            val v = h.itemView
            // This tag is what currentFocusKey reads back and what loadWideArt's recycle guard
            // compares.
            v.tag = cardKey(rowIndex, c)
            // Title and subtitle views collected per layout so paint can recolour them on focus.
            val titles = mutableListOf<TextView>()
            val subs = mutableListOf<TextView>()

            when (getItemViewType(position)) {
                1 -> {
                    val img = v.findViewById<ImageView>(R.id.ivWide)
                    val title = v.findViewById<TextView>(R.id.tvWideTitle)
                    val sub = v.findViewById<TextView>(R.id.tvWideSub)
                    val prog = v.findViewById<ProgressBar>(R.id.pbWide)
                    prog.progressTintList = ColorStateList.valueOf(accent)
                    title.text = c.item.name
                    sub.text = c.sub
                    prog.visibility = if (c.fraction > 0f) View.VISIBLE else View.GONE
                    // The fraction is scaled by 1000 to an integer progress value, as in the hero.
                    prog.progress = (c.fraction * 1000).toInt()
                    // Wide cards prefer a landscape backdrop over the portrait poster.
                    loadWideArt(img, c.item, rowIndex, position)
                    titles.add(title); subs.add(sub)
                }
                2 -> {
                    val logo = v.findViewById<ImageView>(R.id.ivChLogo)
                    val name = v.findViewById<TextView>(R.id.tvChName)
                    val show = v.findViewById<TextView>(R.id.tvChShow)
                    val progMeta = v.findViewById<TextView>(R.id.tvChTime)
                    val progBar = v.findViewById<ProgressBar>(R.id.pbCh)
                    progBar.progressTintList = ColorStateList.valueOf(accent)
                    // The channel number goes before the name only when it is above 0, e.g. "12
                    // News".
                    name.text = (if (c.item.num > 0) "${c.item.num}  " else "") + c.item.name
                    val n = c.now
                    // Before guide data arrives the show line repeats the channel name.
                    show.text = n?.title ?: c.item.name
                    progMeta.text = if (n != null) "Until ${timeFormat.format(Date(n.end))}" else ""
                    progBar.visibility = if (n != null) View.VISIBLE else View.GONE
                    // No guide entry, or one liveFraction cannot place, gives progress 0.
                    progBar.progress = ((n?.let { liveFraction(it) } ?: 0f) * 1000).toInt()
                    coil.Coil.imageLoader(logo.context).enqueue(
                        ImageRequest.Builder(logo.context).data(c.item.logo).target(logo)
                            .error(R.drawable.ic_placeholder).fallback(R.drawable.ic_placeholder).build())
                    // The programme title is the main line; name and time are recoloured as
                    // secondary lines.
                    titles.add(show); subs.add(name); subs.add(progMeta)
                }
                else -> {
                    val img = v.findViewById<ImageView>(R.id.ivLogo)
                    val title = v.findViewById<TextView>(R.id.tvName)
                    title.text = c.item.name
                    title.textSize = 13f
                    coil.Coil.imageLoader(img.context).enqueue(
                        ImageRequest.Builder(img.context).data(c.item.logo).target(img)
                            .placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder)
                            .fallback(R.drawable.ic_placeholder).build())
                    // No favourites star on the home rows.
                    v.findViewById<View>(R.id.ivFav).visibility = View.GONE
                    // Rating badge, when the layout has one.
                    v.findViewById<TextView?>(R.id.tvRating)?.let { badge ->
                        val score = c.item.rating?.toDoubleOrNull()?.takeIf { it > 0 }
                        badge.visibility = if (score != null) View.VISIBLE else View.GONE
                        // Same number rule and format as the hero rating.
                        badge.text = score?.let { String.format(java.util.Locale.US, "%.1f", it) }
                    }
                    titles.add(title)
                }
            }

            // Dark text when focused, light when not; isSelected lets long titles scroll as a
            // marquee on the focused card.
            fun paint(focused: Boolean) {
                titles.forEach { it.setTextColor(if (focused) 0xFF15181D.toInt() else 0xFFFFFFFF.toInt()); it.isSelected = focused }
                subs.forEach { it.setTextColor(if (focused) 0xFF4B5563.toInt() else 0xFF9AA4B2.toInt()) }
            }
            // Matches the colours to the view's current focus state when it is bound.
            paint(v.hasFocus())

            v.setOnFocusChangeListener { view, hasFocus ->
                view.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(110).start()
                paint(hasFocus)
                // Reads the holder's current position instead of the bound one, which can be stale
                // after changes; NO_POSITION skips the update.
                val pos = h.bindingAdapterPosition
                if (hasFocus && pos != RecyclerView.NO_POSITION) onCardFocused(rowIndex, pos)
            }
            // Captures this bind's card and row; each rebind sets fresh listeners.
            v.setOnClickListener { openCard(row, c) }
            // Long-press toggles the item in the favourites.
            v.setOnLongClickListener {
                val added = Library.toggleFavourite(this@ModernHomeActivity, c.item)
                toast(if (added) "Added to favourites" else "Removed from favourites")
                // Returning true consumes the long press, so it does not also trigger the click.
                true
            }
        }

        /**
         * Partial bind used by loadNowPlaying's "now" payload; other payloads and non-channel rows
         * get a full bind.
         */
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
            // A guide refresh changed this channel's now/next: update the
            // show line in place instead of a full rebind.
            if (payloads.contains("now") && row.channels) {
                // Repeats only the guide part of the full channel bind, keeping the logo and
                // listeners as they are.
                val c = row.cards[position]
                val v = h.itemView
                val n = c.now
                v.findViewById<TextView>(R.id.tvChShow).text = n?.title ?: c.item.name
                v.findViewById<TextView>(R.id.tvChTime).text =
                    if (n != null) "Until ${timeFormat.format(Date(n.end))}" else ""
                v.findViewById<ProgressBar>(R.id.pbCh).apply {
                    visibility = if (n != null) View.VISIBLE else View.GONE
                    progress = ((n?.let { liveFraction(it) } ?: 0f) * 1000).toInt()
                }
                // If the card is focused right now, the hero can show the
                // programme as soon as it has it.
                if (v.hasFocus()) showHero(row, c)
                return
            }
            onBindViewHolder(h, position)
        }
    }

    // ---- helpers -------------------------------------------------------------------
    private fun dp(v: Int) = Ui.dp(this, v.toFloat())
    /**
     * Rounded pill for the nav items, 18 dp corner radius.
     */
    private fun pill(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat() }
    /**
     * Round background with an optional 2 dp ring; a null stroke draws no ring.
     */
    private fun oval(color: Int, stroke: Int?) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color); stroke?.let { setStroke(dp(2), it) }
    }
    /**
     * Rounded rectangle with a 15 dp radius and a 1 dp outline, used by the expiry chip.
     */
    private fun round(color: Int, stroke: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(15).toFloat(); setStroke(dp(1), stroke)
    }
    /**
     * Opens a screen on top of this one; unlike switchTo, it leaves the home screen in place.
     */
    private fun open(cls: Class<*>) { startActivity(Intent(this, cls)) }
    /**
     * BrowseActivity is told which list to show through the "mode" extra: "MOVIES", "SERIES" or
     * "FAVS".
     */
    private fun browse(mode: String) { startActivity(Intent(this, BrowseActivity::class.java).putExtra("mode", mode)) }
}
