/*
 * Drives SettingsActivity block by block under Robolectric. The tests check that each choice lands
 * where the app reads it: AppSettings, Players, Parental, Library, MultiViewLines, stream URLs or
 * a data refresh. Settings the remote config lists as locked must ignore taps. Before each test,
 * config.json in the class's directory is reset from stubs/config.json and loaded through
 * RemoteConfig. A login is then saved and the cached source and account are cleared, so no test
 * sees another's config or session. Small helpers press views by id, pick a row in the open
 * dialog's list, or fill its text fields and press OK.
 */
package com.evroren.ott

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.ContentCache
import com.evroren.ott.data.DataRefresher
import com.evroren.ott.data.Library
import com.evroren.ott.data.MultiViewLines
import com.evroren.ott.data.Parental
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.SavedLogin
import com.evroren.ott.data.Section
import com.evroren.ott.data.SessionStore
import com.evroren.ott.data.Sources
import com.evroren.ott.ui.LoginActivity
import com.evroren.ott.ui.Players
import com.evroren.ott.ui.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 25: each block of Settings changes what the app then does; locked settings stay put. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class SettingsTest {
    companion object {
        /**
         * Set once per class from StandIn.ownConfig(). Each test rewrites config.json inside it.
         */
        lateinit var dir: File
        @BeforeClass @JvmStatic fun standIn() { dir = StandIn.ownConfig() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var d: Driver

    @Before fun open() {
        // Rewritten before every test because the lock test writes its own version.
        File(dir, "config.json").writeText(File("stubs/config.json").readText())
        // Must follow the write, so the settings screen sees this config.
        runBlocking { RemoteConfig.load(app) }
        SessionStore.save(app, SavedLogin("xtream", StandIn.base, "demo", "demo", "", "ts"))
        // Cleared so the next restore builds a new source and account from the login just saved.
        Sources.current = null; Sources.account = null
        d = Driver()
    }

    /**
     * Tears down the newest activity first, ignoring failures.
     */
    @After fun close() { d.stack.reversed().forEach { runCatching { it.pause().stop().destroy() } } }

    private fun text(id: String) = d.text(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Presses [ids] in turn; each answers on the spot, so only a short settle follows. */
    private fun tap(vararg ids: String) = ids.forEach { check(d.view(it).performClick()); d.settle(60) }

    /**
     * Flattens the view tree depth first, each parent before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun dialogViews() = all(d.dialog()!!.window!!.decorView)

    /** Picks item [n] of the list in the dialog on screen. */
    private fun choose(n: Int) {
        val list = dialogViews().filterIsInstance<ListView>().first()
        // getChildAt(n) is the n-th visible row, so row n must be on screen. performItemClick then
        // calls the list's item listener as a user tap would.
        list.performItemClick(list.getChildAt(n), n, list.adapter.getItemId(n)); d.settle(60)
    }

    /** Types [texts] into the fields of the dialog on screen, in order, and presses its OK button. */
    private fun answer(vararg texts: String) {
        // Fields are filled in layout order. button1 is the dialog's positive button.
        val fields = dialogViews().filterIsInstance<EditText>()
        texts.forEachIndexed { i, t -> fields[i].setText(t) }
        tap("android:id/button1")
    }

    @Test
    fun accountAndUpdateBlocksShowTheLineAndRefreshOnRequest() {
        d.launch(SettingsActivity::class.java)
        // The account text appears once the account has loaded, so the test waits for it.
        d.until { text("tvAccount").startsWith("Username: demo\nStatus: Active\nExpires: ") }
        assertTrue(text("tvAccount").endsWith("\nDevices allowed at once: 2"))
        tap("tileUpdates")
        // The default is 12 hours. Each tap moves to the next value: 12, then 24, then 4.
        assertEquals("Update channels, movies and series: every 12 hours", text("btnContentInterval"))
        tap("btnContentInterval")
        assertEquals("Update channels, movies and series: every 24 hours", text("btnContentInterval"))
        // The cache age follows in milliseconds: 24 × 3 600 000.
        assertEquals(24 * 3_600_000L, ContentCache.maxAgeMs)
        tap("btnContentInterval")
        assertEquals(4, AppSettings.contentHours(app))
        assertEquals("Update TV guide: when the app opens", text("btnEpgInterval"))
        tap("btnEpgInterval")
        assertEquals("Update TV guide: every 4 hours", text("btnEpgInterval"))
        tap("btnRefreshEpg")
        // The refresh runs in the background. Done means it is no longer running and a refresh
        // time is stored.
        d.until(30_000) { !DataRefresher.status.value.running && AppSettings.lastEpg(app) > 0 }
        // The programme count at the starting number of days, to compare against.
        val twoDays = AppSettings.epgCount(app)
        // Row n is n + 1 days, so row 2 gives 3 days.
        tap("btnEpgDays"); choose(2)
        assertEquals("TV guide days: 3 days", text("btnEpgDays"))
        // Changing the days asks whether to update the guide now, and OK starts the update.
        assertTrue(d.shows("Update the TV guide now?"))
        tap("android:id/button1")
        d.until(30_000) { !DataRefresher.status.value.running && AppSettings.lastEpg(app) > 0 }
        // More days must bring in more programmes.
        assertTrue(AppSettings.epgCount(app) > twoDays)
        assertTrue(text("tvRefreshStatus").matches(Regex("(?s).*TV guide updated .+ \\([0-9,]+ programmes\\)\\.")))
        // The content has not been refreshed yet: only the guide was.
        assertEquals(0L, AppSettings.lastContent(app))
        tap("btnRefreshContent")
        d.until(30_000) { !DataRefresher.status.value.running && AppSettings.lastContent(app) > 0 }
        // The live step reports how many channels it loaded.
        assertEquals("8 channels, updated", DataRefresher.steps.value[DataRefresher.Step.LIVE]!!.detail)
        assertFalse(text("tvRefreshStatus").contains("failed"))
    }

    @Test
    fun playbackAndPlayerChoicesReachThePlayersAndStreams() {
        // A VLC activity is registered to handle ACTION_VIEW for an http video URL, so the player
        // picker lists an external app.
        val vlc = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.videolan.vlc"; name = "org.videolan.vlc.Player" }
            nonLocalizedLabel = "VLC"
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://example.com/live.m3u8"), "video/*"), vlc)
        d.launch(SettingsActivity::class.java)
        tap("tilePlayback")
        assertEquals("Buffer size: Medium", text("btnBuffer"))
        // Row 1 of the buffer list is Very small, stored as index 1.
        tap("btnBuffer"); choose(1)
        assertEquals("Buffer size: Very small", text("btnBuffer"))
        assertEquals(1, AppSettings.bufferIndex(app))
        // Row 2 turns passthrough off, stored as off.
        tap("btnPassthrough"); choose(2)
        assertEquals("Audio passthrough: Off (decode on this device)", text("btnPassthrough"))
        assertEquals("off", AppSettings.passthrough(app))
        val channel = runBlocking { Sources.restore(app)!!.all(Section.LIVE) }.first()
        // The default live format resolves channel 1 to a .ts URL.
        assertTrue(Sources.restore(app)!!.resolve(channel).streamUrl!!.endsWith("/live/demo/demo/1.ts"))
        tap("btnLiveFormat"); choose(1)
        assertEquals("Live stream format: HLS", text("btnLiveFormat"))
        // After HLS is picked, a freshly restored source resolves the same channel to .m3u8.
        assertTrue(Sources.restore(app)!!.resolve(channel).streamUrl!!.endsWith("/live/demo/demo/1.m3u8"))
        // These two settings flip on a single tap, with no dialog.
        tap("btnLastChannel")
        assertEquals("Start with the last channel: On", text("btnLastChannel"))
        tap("btnFrameRate")
        assertTrue(AppSettings.matchFrameRate(app))
        assertTrue(text("btnFrameRate").endsWith(": On"))
        d.back()
        tap("tilePlayers")
        assertEquals("Movies: Built-in player", text("btnPlayerMovies"))
        tap("btnPlayerMovies")
        assertTrue(d.shows("Ask every time") && d.shows("VLC"))
        // Row 3 of the list is VLC, which is then stored as its package name.
        choose(3)
        assertEquals("Movies: VLC", text("btnPlayerMovies"))
        assertEquals("org.videolan.vlc", Players.choice(app, Players.Kind.MOVIES))
        tap("btnPlayerLive"); choose(1)
        assertEquals("Live TV: Built-in player (compatibility mode)", text("btnPlayerLive"))
        assertTrue(Players.compat(app, Players.Kind.LIVE))
        // Compatibility mode is still the built-in player, not an external one.
        assertFalse(Players.isExternal(Players.choice(app, Players.Kind.LIVE)))
    }

    @Test
    fun parentalLockPinAndGeneralChoices() {
        d.launch(SettingsActivity::class.java)
        tap("tileParental")
        assertEquals("Parental lock: Off", text("btnParental"))
        // The change-PIN button stays hidden while the lock is off.
        assertFalse(d.view("btnChangePin").isShown)
        // Turning the lock on asks for a PIN, which becomes the lock's PIN.
        tap("btnParental"); answer("1234")
        assertEquals("Parental lock: On", text("btnParental"))
        assertTrue(d.view("btnChangePin").isShown)
        // Changing the PIN first asks for the current one, and 0000 is rejected.
        tap("btnChangePin"); answer("0000")
        assertEquals("Wrong PIN", toast())
        // The current PIN goes in the first dialog and the new one in the second.
        tap("btnChangePin"); answer("1234"); answer("4321")
        assertEquals("PIN changed", toast())
        assertTrue(Parental.check(app, "4321")); assertFalse(Parental.check(app, "1234"))
        // Turning the lock off with the old PIN fails, so the lock stays on.
        tap("btnParental"); answer("1234")
        assertTrue(Parental.enabled(app))
        tap("btnParental"); answer("4321")
        assertEquals("Parental lock: Off", text("btnParental"))
        assertFalse(Parental.enabled(app))
        d.back()
        tap("tileGeneral")
        tap("btnHomeLayout"); choose(1)
        assertEquals("Home screen layout: Legacy", text("btnHomeLayout"))
        assertFalse(AppSettings.isModernHome(app))
        // One tap moves the start screen to the guide.
        tap("btnStartScreen")
        assertEquals("Open at start: TV Guide", text("btnStartScreen"))
        assertEquals("guide", AppSettings.startScreen(app))
        tap("btnLiveRowOrder")
        assertEquals("Home \"Live now\" channels: Recently watched first", text("btnLiveRowOrder"))
        val movie = runBlocking { Sources.restore(app)!!.all(Section.MOVIES) }.first()
        Library.addRecent(app, movie); Library.toggleFavourite(app, movie)
        // Recents are cleared at once, with no confirmation.
        tap("btnClearRecents")
        assertEquals(emptyList<Any>(), Library.recents(app))
        tap("btnClearFavs")
        // Favourites ask first, so the favourite is still there until OK is pressed.
        assertEquals(1, Library.favourites(app).size)
        tap("android:id/button1")
        assertEquals(emptyList<Any>(), Library.favourites(app))
        // The update check reports back by toast, so the test waits for it.
        tap("btnUpdate"); d.until { toast() == "You have the latest version" }
    }

    @Test
    fun clearCacheKeepsTheCacheFoldersSoTheReloadItStartsWorks() {
        // Loads the live list so the content cache holds files before clearing.
        runBlocking { Sources.restore(app)!!.all(Section.LIVE) }
        val content = File(app.cacheDir, "content")
        assertTrue(content.list()!!.isNotEmpty())
        // A stray file in the cache directory, which clearing must delete.
        val stale = File(app.cacheDir, "stale.tmp").apply { writeText("x") }
        d.launch(SettingsActivity::class.java)
        tap("tileGeneral", "btnClearCache")
        // Confirming clears the cache and starts a reload.
        tap("android:id/button1")
        d.until(30_000) { AppSettings.lastContent(app) > 0 && !DataRefresher.status.value.running }
        assertNull(DataRefresher.status.value.error)
        assertEquals("8 channels, updated", DataRefresher.steps.value[DataRefresher.Step.LIVE]!!.detail)
        // The content and info folders exist again after the reload refills them.
        assertTrue(content.list()!!.isNotEmpty() && File(app.cacheDir, "info").isDirectory)
        assertFalse(stale.exists())
        // The button label shows the cache size in brackets again.
        assertTrue(text("btnClearCache").startsWith("Clear cache ("))
    }

    @Test
    fun multiViewLinesAreCheckedThenSignOutForgetsThem() {
        d.launch(SettingsActivity::class.java)
        tap("tilePlayback", "btnMultiViewLines")
        // Row 0 is Screen 2, the first extra line.
        assertTrue(d.shows("Screen 2:  not set up"))
        choose(0)
        // Demo differs from the saved login demo only in case, and it is still rejected as this
        // device's own line.
        answer("Demo", "demo")
        assertEquals("That's this device's own line. Use another device's login", toast())
        answer("soon", "wrong")
        // Waits for the next toast, since the wrong login is checked in the background.
        d.until { toast() != "That's this device's own line. Use another device's login" }
        // A rejected login leaves the slot empty.
        assertNull(MultiViewLines.get(app, 0))
        answer("soon", "soon")
        d.until { toast().startsWith("Screen 2 line added (active until ") }
        assertEquals(MultiViewLines.Line("soon", "soon"), MultiViewLines.get(app, 0))
        // The label counts lines added out of three slots.
        assertTrue(text("btnMultiViewLines").startsWith("Multi-view lines: 1 of 3 added"))
        d.back()
        tap("tileAccount", "btnSignOut")
        // Signing out asks first, and only OK signs out.
        tap("android:id/button1")
        assertTrue(d.top is LoginActivity)
        assertNull(SessionStore.load(app))
        // Signing out also forgets every multi-view line.
        assertEquals(0, MultiViewLines.count(app))
    }

    @Test
    fun settingsLockedByTheProviderCannotBeChanged() {
        // Locks four settings and gives presets for them, plus epg_days, which stays unlocked.
        File(dir, "config.json").writeText(JSONObject(File("stubs/config.json").readText())
            .put("locked_settings", JSONArray(listOf("buffer", "content_hours", "home_layout", "player_live")))
            .put("app_defaults", JSONObject(mapOf("buffer" to "5", "content_hours" to "4", "home_layout" to "legacy",
                "player_live" to "compat", "epg_days" to "5"))).toString())
        runBlocking { RemoteConfig.load(app) }
        // Set to 1 before launch, yet the locked preset 5 wins.
        AppSettings.setBufferIndex(app, 1)
        d.launch(SettingsActivity::class.java)
        tap("tilePlayback")
        assertEquals("Buffer size: Very large  (set by your provider)", text("btnBuffer"))
        tap("btnBuffer")
        assertEquals("Your provider manages this setting", toast())
        // A locked setting shows a toast and opens no dialog.
        assertNull(d.dialog())
        assertEquals(5, AppSettings.bufferIndex(app))
        d.back()
        tap("tileUpdates")
        assertEquals("Update channels, movies and series: every 4 hours  (set by your provider)", text("btnContentInterval"))
        tap("btnContentInterval")
        // A tap on a locked interval leaves it at 4 hours.
        assertEquals(4, AppSettings.contentHours(app))
        // An unlocked preset is only where the setting starts
        assertEquals("TV guide days: 5 days", text("btnEpgDays"))
        // Row 0 is 1 day. Declining the guide update with button2 still keeps the new value.
        tap("btnEpgDays"); choose(0); tap("android:id/button2")
        assertEquals(1, AppSettings.epgDays(app))
        d.back()
        tap("tileGeneral", "btnHomeLayout")
        assertEquals("Your provider has set this", toast())
        // The layout stays at the provider's legacy value.
        assertEquals("legacy", AppSettings.homeLayout(app))
        d.back()
        tap("tilePlayers")
        assertEquals("Live TV: Built-in player (compatibility mode)  (set by your provider)", text("btnPlayerLive"))
        tap("btnPlayerLive")
        // The locked live player opens no picker.
        assertNull(d.dialog())
    }
}
