/*
 * Builds the settings screen as six tiles, each opening one block of setting rows, and wires every
 * row to read and write its value through AppSettings, Parental, Profiles, Players and
 * MultiViewLines. Each row has a local show function that rebuilds the button text from stored
 * state. Click handlers write the new value and then call that same function, so the label always
 * follows storage. Rows the provider has locked get a suffix from lockTag and are refused through
 * managed or an inline isLocked check. Background work (account loading, cache size and clearing,
 * update checks, the refresher status line) runs in lifecycleScope, so it stops when the activity
 * is destroyed.
 */
package com.evroren.ott.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.Coil
import com.evroren.ott.AutoStart
import com.evroren.ott.R
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.DataRefresher
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.data.Library
import com.evroren.ott.data.MultiViewLines
import com.evroren.ott.data.Parental
import com.evroren.ott.data.Profiles
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Sources
import com.evroren.ott.data.XtreamSource
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings opens to six tiles (Account / Updates and TV guide / Playback /
 * Players / Parental controls / General); [OK] on one shows only that block.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before refreshParental and toggleParental can run, since both read
     * these lateinit fields.
     */
    private lateinit var btnParental: Button
    private lateinit var btnChangePin: Button

    /** Null while the tiles are showing; the block that's open otherwise. */
    private var openBlock: Block? = null

    /**
     * Order here is the order setupBlocks styles the tiles. Back returns focus to the tile of
     * whichever block was open, found through its tile id.
     */
    private val blocks = listOf(
        Block(R.id.tileAccount, R.id.secAccount, R.drawable.ic_tile_account, "Account"),
        Block(R.id.tileUpdates, R.id.secUpdates, R.drawable.ic_tile_refresh, "Updates and TV guide"),
        Block(R.id.tilePlayback, R.id.secPlayback, R.drawable.ic_tile_play, "Playback"),
        Block(R.id.tilePlayers, R.id.secPlayers, R.drawable.ic_tile_movies, "Players"),
        Block(R.id.tileParental, R.id.secParental, R.drawable.ic_tile_lock, "Parental controls"),
        Block(R.id.tileGeneral, R.id.secGeneral, R.drawable.ic_tile_settings, "General"),
    )

    /**
     * Builds every block up front and only toggles visibility later, so all handlers and labels
     * exist before any block is opened.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no source, onCreate returns before setContentView, so none of the views below are
        // looked up or wired.
        val source = requireSource() ?: return
        setContentView(R.layout.activity_settings)
        findViewById<TextView>(R.id.headerTitle).setText(R.string.tile_settings)

        // Must come after setContentView, because setupBlocks looks up the tiles and registers the
        // Back callback that depends on openBlock.
        setupBlocks()

        btnParental = findViewById(R.id.btnParental)
        btnChangePin = findViewById(R.id.btnChangePin)

        // Setting rows take the accent tint.
        listOf(
            R.id.btnContentInterval, R.id.btnEpgInterval, R.id.btnEpgDays,
            R.id.btnRefreshContent, R.id.btnRefreshEpg, R.id.btnBuffer,
            R.id.btnPassthrough, R.id.btnLiveFormat, R.id.btnLastChannel,
            R.id.btnFrameRate, R.id.btnPlayerLive, R.id.btnPlayerMovies,
            R.id.btnPlayerSeries, R.id.btnPlayerGuide, R.id.btnPlayerCatchup,
            R.id.btnClearCache, R.id.btnParental, R.id.btnChangePin,
            R.id.btnClearRecents, R.id.btnClearFavs, R.id.btnUpdate, R.id.btnSignOut,
        ).forEach { findViewById<Button>(it).background = Ui.buttonBg(this, accent) }

        // Draws whatever Sources.account holds right now. When it is null for a username and
        // password login, this shows the loading text until loadAccount finishes.
        showAccount()
        // Only username and password logins have account details to fetch. The first showAccount
        // call shows "Loading account…", and loadAccount calls it again once the account is in.
        if (source is XtreamSource && Sources.account == null) lifecycleScope.launch { loadAccount(source, this@SettingsActivity) }

        // ---- parental
        btnParental.setOnClickListener { toggleParental() }
        // Changing the PIN needs the current one first. The second prompt only opens after
        // Parental.check accepts it, and a wrong PIN stops at the toast.
        btnChangePin.setOnClickListener {
            Ui.askPin(this, "Enter current PIN") { current ->
                if (!Parental.check(this, current)) return@askPin toast("Wrong PIN")
                Ui.askPin(this, "Choose a new PIN") { new -> Parental.setPin(this, new); toast("PIN changed") }
            }
        }

        // ---- home screen layout
        val btnHomeLayout = findViewById<Button>(R.id.btnHomeLayout)
        // This button is not in the tint list above, so it gets its accent background here.
        btnHomeLayout.background = Ui.buttonBg(this, accent)
        // Looks up the display name for the stored layout key. An unknown key falls back to
        // "Modern", and lockTag appends the provider suffix when the key is locked.
        fun showHomeLayout() {
            btnHomeLayout.text = "Home screen layout: " +
                (AppSettings.HOME_LAYOUTS.find { it.first == AppSettings.homeLayout(this) }?.second ?: "Modern") +
                lockTag("home_layout")
        }
        showHomeLayout()
        btnHomeLayout.setOnClickListener {
            if (AppSettings.isLocked("home_layout")) {
                toast("Your provider has set this")
                return@setOnClickListener
            }
            val options = AppSettings.HOME_LAYOUTS
            // The checked item is the index of the stored layout. When the key is not in
            // HOME_LAYOUTS, indexOfFirst gives -1, which coerceAtLeast turns into the first item.
            // The item index is then used to index HOME_LAYOUTS, so the two hard-coded labels map
            // by position.
            AlertDialog.Builder(this)
                .setTitle("Home screen layout")
                .setSingleChoiceItems(
                    arrayOf<CharSequence>(
                        "Modern  —  big preview and rows",
                        "Legacy  —  tiles, the original layout",
                    ),
                    options.indexOfFirst { it.first == AppSettings.homeLayout(this) }.coerceAtLeast(0),
                ) { dlg, which ->
                    AppSettings.setHomeLayout(this, options[which].first)
                    showHomeLayout()
                    dlg.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ---- what the app opens on, and whether it starts on boot or comes
        //      back after the device wakes up
        val btnStartScreen = findViewById<Button>(R.id.btnStartScreen)
        val btnAutostartBoot = findViewById<Button>(R.id.btnAutostartBoot)
        val btnAutostartWake = findViewById<Button>(R.id.btnAutostartWake)
        listOf(btnStartScreen, btnAutostartBoot, btnAutostartWake)
            .forEach { it.background = Ui.buttonBg(this, accent) }

        // One function refreshes all three start-up rows, so any of the three handlers can call it
        // after changing just one value.
        fun showStartUp() {
            btnStartScreen.text = "Open at start: " +
                (AppSettings.START_SCREENS.find { it.first == AppSettings.startScreen(this) }?.second ?: "Home") +
                lockTag("start_screen")
            btnAutostartBoot.text = "Start Crush OTT when the device turns on: " +
                (if (AppSettings.autostartBoot(this)) "On" else "Off") + lockTag("autostart_boot")
            btnAutostartWake.text = "Return to Crush OTT after the device wakes up: " +
                (if (AppSettings.autostartWake(this)) "On" else "Off") + lockTag("autostart_wake")
        }
        showStartUp()

        // Locked rows toast and return before reading or writing anything, so a provider value is
        // never overwritten from here.
        btnStartScreen.setOnClickListener {
            if (AppSettings.isLocked("start_screen")) {
                toast("Your provider has set this")
                return@setOnClickListener
            }
            // Cycles through the options rather than asking.
            val options = AppSettings.START_SCREENS
            val i = options.indexOfFirst { it.first == AppSettings.startScreen(this) }
            // Advances to the next option and wraps. With three options and the current one at
            // index 2, (2 + 1) % 3 = 0 picks the first. An unknown current value gives -1, and (−1
            // + 1) % 3 = 0 also picks the first.
            AppSettings.setStartScreen(this, options[(i + 1) % options.size].first)
            showStartUp()
        }
        btnAutostartBoot.setOnClickListener {
            if (AppSettings.isLocked("autostart_boot")) {
                toast("Your provider has set this")
                return@setOnClickListener
            }
            // The setting is written and the label updated before the permission request, so the
            // stored value stays On even if the request is dismissed.
            val on = AppSettings.autostartBoot(this).not()
            AppSettings.setAutostartBoot(this, on)
            showStartUp()
            // The permission is only requested when the setting is turned on. Turning it off asks
            // for nothing.
            if (on) AutoStart.askPermissionIfNeeded(this)
        }
        btnAutostartWake.setOnClickListener {
            if (AppSettings.isLocked("autostart_wake")) {
                toast("Your provider has set this")
                return@setOnClickListener
            }
            val on = AppSettings.autostartWake(this).not()
            AppSettings.setAutostartWake(this, on)
            showStartUp()
            if (on) AutoStart.askPermissionIfNeeded(this)
        }

        // ---- Home "Live now" row
        val btnLiveOrder = findViewById<Button>(R.id.btnLiveRowOrder)
        btnLiveOrder.background = Ui.buttonBg(this, accent)
        // The label reads as "<order> first". An order key missing from LIVE_ROW_ORDERS shows
        // "Most watched".
        fun showLiveOrder() {
            btnLiveOrder.text = "Home \"Live now\" channels: " +
                (AppSettings.LIVE_ROW_ORDERS.find { it.first == AppSettings.liveRowOrder(this) }?.second
                    ?: "Most watched") + " first" + lockTag("live_row_order")
        }
        showLiveOrder()
        btnLiveOrder.setOnClickListener {
            if (AppSettings.isLocked("live_row_order")) {
                toast("Your provider has set this")
                return@setOnClickListener
            }
            // Cycles rather than opening a dialog.
            val options = AppSettings.LIVE_ROW_ORDERS
            val i = options.indexOfFirst { it.first == AppSettings.liveRowOrder(this) }
            // Same wrap-around as the start screen. The last option goes back to the first, and an
            // unrecognised stored value also lands on the first.
            AppSettings.setLiveRowOrder(this, options[(i + 1) % options.size].first)
            showLiveOrder()
        }

        // ---- multi-view: spare lines for the extra screens
        setUpMultiViewLines()

        // ---- profiles
        val btnProfile = findViewById<Button>(R.id.btnProfile)
        // This button is not in the tint list, so it gets its background here.
        btnProfile.background = Ui.buttonBg(this, accent)
        // Shows the current profile's name and a Kids marker when that profile is a kids profile.
        fun showProfile() {
            val p = Profiles.current(this)
            btnProfile.text = "Profile: ${p.name}" + (if (p.kids) " (Kids)" else "") + "  —  switch or manage"
        }
        showProfile()
        // The callback refreshes the label and confirms the switch by reading the profile again
        // after the pick.
        btnProfile.setOnClickListener {
            ProfileUi.pick(this) { showProfile(); toast("Switched to ${Profiles.current(this).name}") }
        }

        // ---- report a problem to the provider
        findViewById<Button>(R.id.btnReport).apply {
            // Passes null as the report's subject, so the report is not tied to any particular
            // item.
            background = Ui.buttonBg(this@SettingsActivity, accent)
            setOnClickListener { ProviderMessages.report(this@SettingsActivity, null) }
        }

        // ---- renewal, only when the provider has given us somewhere to send people
        findViewById<Button>(R.id.btnRenew).apply {
            background = Ui.buttonBg(this@SettingsActivity, accent)
            // Hidden entirely, not just disabled, when RemoteConfig has no renewal link. A blank
            // or whitespace-only URL also counts as missing.
            visibility = if (RemoteConfig.current.renewUrl.isBlank()) View.GONE else View.VISIBLE
            setOnClickListener { ProviderMessages.showRenew(this@SettingsActivity) }
        }

        // ---- recently watched
        findViewById<Button>(R.id.btnClearRecents).setOnClickListener {
            // Clears straight away with no confirmation, unlike favourites below.
            Library.clearRecents(this)
            toast("Recently watched cleared")
        }

        // ---- favourites, after asking
        findViewById<Button>(R.id.btnClearFavs).setOnClickListener {
            // Favourites are only removed from the positive button, so Cancel or dismissing the
            // dialog leaves them intact.
            AlertDialog.Builder(this)
                .setTitle("Clear favourites?")
                .setMessage("This removes every favourite on this device.")
                .setPositiveButton("Clear") { _, _ ->
                    Library.clearFavourites(this)
                    toast("Favourites cleared")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ---- update
        findViewById<Button>(R.id.btnUpdate).setOnClickListener { checkUpdate() }

        // ---- clear cache
        findViewById<Button>(R.id.btnClearCache).setOnClickListener { confirmClearCache() }
        // Starts the size calculation now, so the clear-cache label shows a figure without the
        // user having to open anything.
        showCacheSize()

        // ---- sign out
        findViewById<Button>(R.id.btnSignOut).setOnClickListener {
            // Nothing is signed out until the positive button is pressed.
            AlertDialog.Builder(this)
                .setTitle("Sign out?")
                .setPositiveButton("Sign out") { _, _ ->
                    Sources.signOut(this)
                    // Heartbeat and the multi-view lines are reset together with the sign-out, so
                    // nothing from the old account carries into the next login.
                    Heartbeat.reset()
                    MultiViewLines.clear(this)
                    // NEW_TASK with CLEAR_TASK empties the task before the login screen opens, so
                    // Back cannot return to screens of the signed-out account.
                    startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ---- auto update interval and days of programme
        val btnContentInterval = findViewById<Button>(R.id.btnContentInterval)
        val btnEpgInterval = findViewById<Button>(R.id.btnEpgInterval)
        val btnEpgDays = findViewById<Button>(R.id.btnEpgDays)

        // Rebuilds all three update rows from storage. The days row uses "day" for exactly 1 and
        // "days" otherwise, for example "7 days".
        fun showIntervals() {
            btnContentInterval.text = "Update channels, movies and series: " + AppSettings.label(AppSettings.contentHours(this)) + lockTag("content_hours")
            btnEpgInterval.text = "Update TV guide: " + AppSettings.label(AppSettings.epgHours(this)) + lockTag("epg_hours")
            val days = AppSettings.epgDays(this)
            btnEpgDays.text = "TV guide days: $days day${if (days == 1) "" else "s"}" + lockTag("epg_days")
        }

        btnEpgDays.setOnClickListener {
            // managed shows its own toast for locked keys, so the handler only has to return.
            if (managed("epg_days")) return@setOnClickListener
            val options = AppSettings.EPG_DAYS
            // The checked item comes from indexOf on the stored day count, with -1 coerced to 0
            // when the stored value is not one of EPG_DAYS.
            AlertDialog.Builder(this)
                .setTitle("TV guide days")
                .setSingleChoiceItems(
                    options.map { "$it day${if (it == 1) "" else "s"}" }.toTypedArray<CharSequence>(),
                    options.indexOf(AppSettings.epgDays(this)).coerceAtLeast(0),
                ) { dlg, which ->
                    AppSettings.setEpgDays(this, options[which])
                    // The choice is saved and the label refreshed before the follow-up question,
                    // so "Later" keeps the new range without downloading.
                    dlg.dismiss()
                    showIntervals()
                    // Sources without a TV guide skip the offer to download, because there is
                    // nothing to fetch.
                    if (!source.supportsEpg) return@setSingleChoiceItems
                    // Offer to fetch the guide for the new range right away.
                    AlertDialog.Builder(this)
                        .setTitle("Update the TV guide now?")
                        .setMessage("More days means a bigger download. You can keep watching while it updates.")
                        .setPositiveButton("Update now") { _, _ -> DataRefresher.refreshNow(this, content = false, epg = true) }
                        .setNegativeButton("Later", null)
                        .show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Called only after the days handler is set, but before any click can happen, so the
        // labels are correct on first show.
        showIntervals()

        // Cycles rather than opening a dialog, like the row-order button.
        btnContentInterval.setOnClickListener {
            if (managed("content_hours")) return@setOnClickListener
            // Cycles like the start screen. indexOf gives -1 for a stored value not in
            // CONTENT_CHOICES, and the next pick is then the first choice.
            val options = AppSettings.CONTENT_CHOICES
            val i = options.indexOf(AppSettings.contentHours(this))
            AppSettings.setContentHours(this, options[(i + 1) % options.size])
            showIntervals()
        }
        btnEpgInterval.setOnClickListener {
            if (managed("epg_hours")) return@setOnClickListener
            // Same wrap-around over EPG_CHOICES as the content interval above.
            val options = AppSettings.EPG_CHOICES
            val i = options.indexOf(AppSettings.epgHours(this))
            AppSettings.setEpgHours(this, options[(i + 1) % options.size])
            showIntervals()
        }

        // ---- refresh now
        findViewById<Button>(R.id.btnRefreshContent).setOnClickListener {
            // Fetches only channels, movies and series. The TV guide is left alone.
            DataRefresher.refreshNow(this, content = true, epg = false)
        }
        findViewById<Button>(R.id.btnRefreshEpg).setOnClickListener {
            // Without this check, the refresher would be asked to download a guide the source
            // cannot provide.
            if (!source.supportsEpg) return@setOnClickListener toast("This login has no TV guide to download")
            DataRefresher.refreshNow(this, content = false, epg = true)
        }

        // ---- the status line
        // Follows the refresher's status while the screen is started.
        val tvRefreshStatus = findViewById<TextView>(R.id.tvRefreshStatus)
        // repeatOnLifecycle cancels collection when the screen stops and restarts it on start, so
        // the status line is not updated while the screen is in the background.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectRefreshStatus(tvRefreshStatus, this@SettingsActivity)
            }
        }

        // ---- playback
        val btnBuffer = findViewById<Button>(R.id.btnBuffer)
        val btnLastChannel = findViewById<Button>(R.id.btnLastChannel)
        val btnLiveFormat = findViewById<Button>(R.id.btnLiveFormat)
        val btnPassthrough = findViewById<Button>(R.id.btnPassthrough)

        fun showPlayback() {
            // An unknown passthrough key shows as "Automatic".
            val mode = AppSettings.PASSTHROUGH.find { it.first == AppSettings.passthrough(this) }?.second ?: "Automatic"
            btnPassthrough.text = "Audio passthrough: $mode" + lockTag("passthrough")
            btnLiveFormat.text = "Live stream format: ${AppSettings.liveFormatLabel()}" + lockTag("live_format")
            // bufferIndex is used directly as an index into BUFFER_LABELS, so it must stay within
            // that list's range.
            btnBuffer.text = "Buffer size: ${AppSettings.BUFFER_LABELS[AppSettings.bufferIndex(this)]}" + lockTag("buffer")
            btnLastChannel.text = "Start with the last channel: " + (if (AppSettings.startWithLastChannel(this)) "On" else "Off") + lockTag("autoplay_last")
            // The frame-rate row has no lockTag, and its handler below has no managed check.
            findViewById<Button>(R.id.btnFrameRate).text = "Match frame rate (switch the TV to 24 / 50 / 60 Hz): " +
                if (AppSettings.matchFrameRate(this)) "On" else "Off"
        }
        showPlayback()

        // The dialog lists the display names. The key at the same position is what gets stored.
        btnPassthrough.setOnClickListener {
            if (managed("passthrough")) return@setOnClickListener
            val options = AppSettings.PASSTHROUGH
            AlertDialog.Builder(this)
                .setTitle("Audio passthrough")
                .setSingleChoiceItems(
                    options.map { it.second }.toTypedArray<CharSequence>(),
                    options.indexOfFirst { it.first == AppSettings.passthrough(this) }.coerceAtLeast(0),
                ) { dlg, which ->
                    AppSettings.setPassthrough(this, options[which].first)
                    // Closes the dialog and refreshes the labels at once, before the warning toast
                    // for forced passthrough.
                    dlg.dismiss(); showPlayback()
                    // Forced passthrough can leave some channels silent.
                    if (options[which].first == "on") toast("If a channel has no sound, set this back to Automatic")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Unlike the other rows, the checked item compares with AppSettings.liveFormat as a
        // property rather than through a context getter.
        btnLiveFormat.setOnClickListener {
            if (managed("live_format")) return@setOnClickListener
            val options = AppSettings.LIVE_FORMATS
            AlertDialog.Builder(this)
                .setTitle("Live stream format")
                .setSingleChoiceItems(
                    options.map { it.second }.toTypedArray<CharSequence>(),
                    options.indexOfFirst { it.first == AppSettings.liveFormat }.coerceAtLeast(0),
                ) { dlg, which ->
                    AppSettings.setLiveFormat(this, options[which].first)
                    dlg.dismiss(); showPlayback()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // The checked item is the stored index itself. The tapped position is saved as the new
        // index, so the labels list defines the valid range.
        btnBuffer.setOnClickListener {
            if (managed("buffer")) return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle("Buffer size")
                .setSingleChoiceItems(AppSettings.BUFFER_LABELS.toTypedArray<CharSequence>(), AppSettings.bufferIndex(this)) { dlg, which ->
                    AppSettings.setBufferIndex(this, which)
                    // Refreshes all playback labels, not just the buffer row, because showPlayback
                    // always rebuilds them together.
                    dlg.dismiss(); showPlayback()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        btnLastChannel.setOnClickListener {
            if (managed("autoplay_last")) return@setOnClickListener
            // Toggles by writing the negation of the stored value.
            AppSettings.setStartWithLastChannel(this, !AppSettings.startWithLastChannel(this))
            showPlayback()
        }
        findViewById<Button>(R.id.btnFrameRate).setOnClickListener {
            // The value is saved before the toast, and the warning only appears when the feature
            // is switched on.
            val on = AppSettings.matchFrameRate(this).not()
            AppSettings.setMatchFrameRate(this, on)
            // The TV switches modes when a video starts, which can blank the screen briefly.
            if (on) toast("Your TV may blank for a moment when a video starts while it switches")
            showPlayback()
        }

        // ---- players
        val playerButtons = mapOf(
            Players.Kind.LIVE to R.id.btnPlayerLive,
            Players.Kind.MOVIES to R.id.btnPlayerMovies,
            Players.Kind.SERIES to R.id.btnPlayerSeries,
            Players.Kind.GUIDE to R.id.btnPlayerGuide,
            Players.Kind.CATCHUP to R.id.btnPlayerCatchup,
        )

        // The lock key for each player row is "player_" followed by that kind's key. The same
        // string is checked in the click handler, so the two must stay built the same way.
        fun showPlayers() {
            for ((kind, buttonId) in playerButtons) {
                // Shows the kind's label and the display name of the player currently chosen for
                // that kind.
                findViewById<Button>(buttonId).text =
                    "${kind.label}: ${Players.label(this, Players.choice(this, kind))}" + lockTag("player_${kind.key}")
            }
        }
        showPlayers()

        for ((kind, buttonId) in playerButtons) {
            findViewById<Button>(buttonId).setOnClickListener {
                // Each handler captures its own kind from the loop, so every button opens the
                // picker for the matching kind.
                if (managed("player_${kind.key}")) return@setOnClickListener
                // The callback relabels every player row, not only the one that was changed.
                Players.pick(this, kind) { showPlayers() }
            }
        }

        // Runs after btnParental and btnChangePin are assigned, so it can read them. It also hides
        // the change-PIN button when the lock is off.
        refreshParental()
        // Shows the app name and version, plus the provider's support message on a new line when
        // that message is not blank.
        findViewById<TextView>(R.id.tvAbout).text = buildString {
            append(RemoteConfig.current.appName)
            append(" version 2.0.108")
            val msg = RemoteConfig.current.supportMessage
            if (msg.isNotBlank()) append("\n").append(msg)
        }
        // Puts D-pad focus on the first tile so the screen opens with a tile selected.
        findViewById<View>(R.id.tileAccount).requestFocus()
    }

    /** The app cache and the folder downloaded updates go to. */
    fun cacheDirs(): List<File> {
        // The internal cache dir is always included. The updates folder is dropped by
        // listOfNotNull when external storage is unavailable.
        val internal = cacheDir
        val external = getExternalFilesDir("updates")  // downloaded updates live here
        return listOfNotNull(internal, external)
    }

    /** Works the size out off the main thread, then shows it on the button. */
    private fun showCacheSize() {
        // The size is summed on the IO dispatcher. The button text is then set back on the main
        // thread, where lifecycleScope runs.
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                cacheBytes(this@SettingsActivity)
            }
            // formatShortFileSize turns the byte count into a short, locale-aware size for the
            // label.
            findViewById<Button>(R.id.btnClearCache).text = "Clear cache (${Formatter.formatShortFileSize(this@SettingsActivity, bytes)})"
        }
    }

    private fun confirmClearCache() {
        // Nothing is removed until the user confirms.
        AlertDialog.Builder(this)
            .setTitle("Clear cache?")
            .setMessage("Removes saved channel, movie and series lists, artwork and downloaded updates, then reloads the lists. Favourites, recently watched, settings and the TV guide are kept.")
            .setPositiveButton("Clear cache") { _, _ -> clearCache() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun clearCache() {
        // Each step runs in this order so that the disk, memory copies and stored timestamps are
        // all cleared before the refresh that reloads the lists.
        lifecycleScope.launch {
            try {
                // Clears the image loader's memory cache. A null memory cache is skipped by the
                // safe call.
                Coil.imageLoader(this@SettingsActivity).memoryCache?.clear()
                // The folders ContentCache writes to stay; only what is in them goes.
                withContext(Dispatchers.IO) { clearCacheDirs(this@SettingsActivity) }
                // Drop what's held in memory too, or the old lists are still what gets shown.
                Sources.current?.clearMemory()
                // A cached age now describes data that no longer exists.
                AppSettings.resetContentTime(this@SettingsActivity)
                // Tells the user before the reload starts, because refreshNow only begins the
                // work.
                toast("Cache cleared. Reloading your lists…")
                // Reload the lists that were just cleared; the TV guide is kept.
                DataRefresher.refreshNow(this@SettingsActivity, content = true, epg = false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops, instead of being reported
                // as a failed clear by the catch below.
                throw e
            } catch (e: Exception) {
                // Any other failure shows its message. The steps that ran before the failure stay
                // done.
                toast("Couldn't clear everything: ${e.message}")
            }
            // Runs after both success and failure, so the label shows whatever is left on disk.
            showCacheSize()
        }
    }

    /** Extra logins used by the additional multi-view screens, one per screen. */
    private fun setUpMultiViewLines() {
        // This button is not in the tint list in onCreate, so its background is set here.
        val btn = findViewById<Button>(R.id.btnMultiViewLines)
        btn.background = Ui.buttonBg(this, accent)
        // The count comes from MultiViewLines, while the total of 3 is fixed text in the label.
        fun show() { btn.text = "Multi-view lines: ${MultiViewLines.count(this)} of 3 added  —  one line per extra screen" }
        show()
        // show is passed down as onChange, so adding or removing a line anywhere in the dialogs
        // updates this label.
        btn.setOnClickListener { showMultiViewLines(onChange = ::show) }
    }

    private fun showMultiViewLines(onChange: () -> Unit) {
        // Slot 0 is labelled Screen 2 because screen 1 always uses this device's own line. Empty
        // slots read "not set up".
        val labels = (0 until MultiViewLines.MAX).map { slot ->
            val line = MultiViewLines.get(this, slot)
            "Screen ${slot + 2}:  ${line?.user ?: "not set up"}"
        }
        // Title plus an explanation of what the lines are for.
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24, 20 and 8 dp to pixels using the screen density, for the header's
            // padding.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, (20 * resources.displayMetrics.density).toInt(), pad, (8 * resources.displayMetrics.density).toInt())
            addView(TextView(this@SettingsActivity).apply {
                text = "Multi-view lines"
                textSize = 20f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
            })
            addView(TextView(this@SettingsActivity).apply {
                text = "Each line allows one connection, so every extra multi-view screen needs a line of its own. Pick a screen and enter the login of another of your devices. Screen 1 uses this device's line. While a screen is in use, that line can't be watched on its own device."
                textSize = 14f; setTextColor(0xB3FFFFFF.toInt()); setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            })
        }
        // Picking a row passes its slot index on to pickLine.
        AlertDialog.Builder(this)
            .setCustomTitle(header)
            .setItems(labels.toTypedArray()) { _, which -> pickLine(which, onChange) }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun pickLine(slot: Int, onChange: () -> Unit) {
        // An empty slot goes straight to the login form. A filled slot first asks whether to
        // change it or remove it.
        val existing = MultiViewLines.get(this, slot)
        if (existing == null) return askLine(slot, onChange)
        // Item 0 reopens the login form for the same slot. Any other item removes the line and
        // refreshes the label.
        AlertDialog.Builder(this)
            .setTitle("Screen ${slot + 2}:  ${existing.user}")
            .setItems(arrayOf("Change login", "Remove")) { _, which ->
                if (which == 0) askLine(slot, onChange)
                else { MultiViewLines.remove(this, slot); onChange(); toast("Screen ${slot + 2} line removed") }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Checked against the provider before it is saved, rather than on first use. */
    private fun askLine(slot: Int, onChange: () -> Unit) {
        // Only username and password logins have lines.
        val current = Sources.restore(this) as? XtreamSource ?: return toast("Multi-view lines need a username and password login")
        // Converts dp to pixels using the screen density, for the padding of the form.
        fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        // Suggestions are turned off so the keyboard does not autocomplete usernames.
        val user = EditText(this).apply { hint = "Username"; setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS }
        val pass = EditText(this).apply { hint = "Password"; setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        box.addView(user); box.addView(pass)
        // The positive button gets a null listener here and its real one in the show listener.
        // That override keeps the dialog open when a check fails, instead of closing it on every
        // tap.
        val dlg = AlertDialog.Builder(this)
            .setTitle("Line for screen ${slot + 2}")
            .setView(box)
            .setPositiveButton("Check and save", null)
            .setNegativeButton("Cancel", null)
            .create()
        dlg.setOnShowListener {
            // The button exists only once the dialog is shown, which is why its listener is set
            // inside setOnShowListener.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The username is trimmed but the password is not, so spaces in a password are
                // kept.
                val u = user.text.toString().trim()
                val p = pass.text.toString()
                if (u.isEmpty() || p.isEmpty()) return@setOnClickListener toast("Enter the username and password")
                // Rejects this device's own username, compared without regard to case, because
                // screen 1 already uses that line.
                if (u.equals(current.signedInUser, ignoreCase = true))
                    return@setOnClickListener toast("That's this device's own line. Use another device's login")
                // Checks every other slot for the same username, ignoring case. The slot being
                // edited is skipped, so a line can be saved again under its own screen.
                for (other in 0 until MultiViewLines.MAX) {
                    if (other == slot) continue
                    if (MultiViewLines.get(this, other)?.user.equals(u, ignoreCase = true))
                        return@setOnClickListener toast("That line is already used for another screen")
                }
                // Disabled so a second tap cannot start another check while this one is running.
                // The button and the dialog are both passed on to checkAndAddLine.
                it.isEnabled = false
                lifecycleScope.launch { checkAndAddLine(current, u, p, MultiViewLines, this@SettingsActivity, slot, onChange, dlg, it) }
            }
        }
        dlg.show()
    }

    /**
     * Returns an empty string for keys the provider has not locked, so the label is unchanged.
     */
    private fun lockTag(key: String): String =
        if (AppSettings.isLocked(key)) "  (set by your provider)" else ""

    /**
     * Returns true and shows a toast when the provider has locked the key. Callers use it as an
     * early return before changing anything.
     */
    private fun managed(key: String): Boolean {
        if (!AppSettings.isLocked(key)) return false
        toast("Your provider manages this setting")
        return true
    }


    /**
     * A data class, so the open block can be found by value comparison in showBlock and checked
     * for null on Back.
     */
    private data class Block(val tile: Int, val section: Int, val icon: Int, val label: String)

    private fun setupBlocks() {
        blocks.forEach { b ->
            val tile = findViewById<View>(b.tile)
            // Every tile takes the same accent background and a 1.05 focus zoom, with the icon and
            // label from its Block.
            tile.background = Ui.tileBg(this, accent)
            tile.findViewById<ImageView>(R.id.tileIcon).setImageResource(b.icon)
            tile.findViewById<TextView>(R.id.tileLabel).text = b.label
            Ui.focusZoom(tile, 1.05f)
            // A tile's click opens its own block. Focus and visibility are then handled by
            // showBlock.
            tile.setOnClickListener { showBlock(b) }
        }
        // Back closes an open block first, then the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Always enabled, so this callback handles every Back press while the activity is
            // alive, instead of the default behaviour.
            override fun handleOnBackPressed() {
                // Read into a local first, because openBlock is a mutable property and cannot be
                // smart-cast to non-null.
                val open = openBlock
                // With a block open, Back returns to the tiles and focuses that block's tile. With
                // only the tiles showing, Back finishes the activity.
                if (open != null) showTiles(open) else finish()
            }
        })
    }

    private fun showBlock(b: Block) {
        // Set first, so Back knows a block is open and which tile to return focus to.
        openBlock = b
        findViewById<View>(R.id.tiles).isVisible = false
        findViewById<View>(R.id.sectionScroll).isVisible = true
        // Shows only the chosen section and hides the other five, which all share the same scroll
        // container.
        blocks.forEach { findViewById<View>(it.section).isVisible = it == b }
        findViewById<TextView>(R.id.headerTitle).text = "Settings: ${b.label}"
        // Focuses the first visible, focusable child of the section, so D-pad navigation starts
        // inside the block. A section with none leaves focus unchanged.
        findViewById<ViewGroup>(b.section).children
            .firstOrNull { it.isFocusable && it.isVisible }?.requestFocus()
    }

    private fun showTiles(from: Block) {
        // Cleared first, so the next Back press finishes the activity instead of closing a block
        // again.
        openBlock = null
        findViewById<View>(R.id.sectionScroll).isVisible = false
        findViewById<View>(R.id.tiles).isVisible = true
        findViewById<TextView>(R.id.headerTitle).setText(R.string.tile_settings)
        // Returns focus to the tile that was open, so D-pad users come back to where they were.
        findViewById<View>(from.tile).requestFocus()
    }

    fun showAccount() {
        // The account is read fresh on every call, so calling this again after loadAccount shows
        // the details it fetched.
        val a = Sources.account
        // Full details once an account is loaded; a loading message for username and password
        // logins still waiting; otherwise the playlist-link text.
        findViewById<TextView>(R.id.tvAccount).text = when {
            a != null -> buildString {
                append("Username: ").append(a.username)
                append("\nStatus: ").append(a.status)
                // A null expiry is shown as "Never". The connection limit line appears only when a
                // limit is present.
                append("\nExpires: ").append(a.expires ?: "Never")
                a.maxConnections?.let { append("\nDevices allowed at once: ").append(it) }
            }
            Sources.current is XtreamSource -> "Loading account…"
            else -> "Signed in with a playlist link"
        }
    }

    /** Text for the refresh status area, with relative times ("2 hours ago"). */
    fun refreshText(st: DataRefresher.Status): String = buildString {
        // A running refresh shows its progress message. Otherwise the last error is shown, if
        // there is one.
        if (st.running) append(st.message).append("\n")
        else st.error?.let { append("Update failed: ").append(it).append("\n") }

        // A stored time of 0 means no update has happened yet, so it reads "never" rather than a
        // time span.
        fun ago(ms: Long) = if (ms == 0L) "never" else DateUtils.getRelativeTimeSpanString(ms).toString()
        append("Channels, movies and series updated ").append(ago(AppSettings.lastContent(this@SettingsActivity)))
        append(". TV guide updated ").append(ago(AppSettings.lastEpg(this@SettingsActivity)))

        // The programme count is appended only when it is positive. "%,d" adds grouping
        // separators, so 12345 reads "12,345" in an English locale.
        val n = AppSettings.epgCount(this@SettingsActivity)
        if (n > 0) append(" (").append(String.format("%,d", n)).append(" programmes)")
        append(".")
    }

    private fun refreshParental() {
        // The label and the change-PIN button both follow the stored enabled flag.
        val on = Parental.enabled(this)
        btnParental.text = if (on) "Parental lock: On" else "Parental lock: Off"
        btnChangePin.isVisible = on
    }

    private fun toggleParental() {
        // Turning the lock off needs the PIN. A wrong PIN leaves the lock on and only shows a
        // toast.
        if (Parental.enabled(this)) {
            Ui.askPin(this, "Enter PIN to turn off") { if (Parental.check(this, it)) { Parental.disable(this); refreshParental(); toast("Parental lock off") } else toast("Wrong PIN") }
        } else {
            // Turning the lock on just stores the new PIN, and Parental.enabled then reports the
            // lock as on.
            Ui.askPin(this, "Choose a PIN for adult categories") { Parental.setPin(this, it); refreshParental(); toast("Parental lock on") }
        }
    }

    private fun checkUpdate() {
        // Shown at once because loading the remote config happens in the coroutine and can take a
        // moment.
        toast("Checking…")
        lifecycleScope.launch {
            // Fetches the remote config and asks Updater whether it offers a newer version. If so,
            // Updater shows its prompt with an empty completion callback.
            val remote = RemoteConfig.load(this@SettingsActivity)
            if (Updater.available(remote)) Updater.prompt(this@SettingsActivity, remote) {}
            else toast("You have the latest version")
        }
    }

}
