/*
 * Robolectric tests that drive the login screen on a TV-sized configuration through a Driver,
 * covering account and playlist sign-in, the reason shown for each failure, resuming a saved
 * session, the first-sync panel and the start-screen choice. Each test first calls config() to
 * write the remote config, then launches LoginActivity and waits with until for a view, a status
 * text or the top activity to change. The results are read back from SessionStore, Sources,
 * AppSettings, EpgStore and Library, which all tests share.
 */
package com.evroren.ott

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.EpgStore
import com.evroren.ott.data.Library
import com.evroren.ott.data.M3uSource
import com.evroren.ott.data.SavedLogin
import com.evroren.ott.data.Section
import com.evroren.ott.data.SessionStore
import com.evroren.ott.data.Sources
import com.evroren.ott.ui.EpgActivity
import com.evroren.ott.ui.HomeActivity
import com.evroren.ott.ui.LiveActivity
import com.evroren.ott.ui.LoginActivity
import com.evroren.ott.ui.ModernHomeActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket

/** Jobs 4-6: sign-in with an account or a playlist, resuming it, the first sync and the start screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class SignInTest {
    /**
     * dir is set once per class, before any test runs, and every config() call in this class
     * writes into it.
     */
    companion object {
        lateinit var dir: File

        @BeforeClass @JvmStatic
        fun standIn() { dir = StandIn.ownConfig() }
    }

    /**
     * Each pair is one config key and its value, for example "allow_playlist_login" to false.
     */
    private fun config(vararg set: Pair<String, Any>) = StandIn.config(dir, *set)

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so it reads StandIn.base again on each use.
     */
    private val panel get() = StandIn.base
    private fun Driver.shown(id: String) = view(id).isShown
    private fun Driver.home() = top is HomeActivity || top is ModernHomeActivity
    /**
     * Waiting for loginPanel means the typing and clicks that follow act on a visible form rather
     * than on the splash screen.
     */
    private fun Driver.form() = launch(LoginActivity::class.java).until { shown("loginPanel") }
    /**
     * A null server skips etServer, which is hidden when the config lists its servers. apply
     * returns the same Driver, so callers can chain until.
     */
    private fun Driver.account(server: String?, user: String, pass: String) = apply {
        server?.let { type("etServer", it) }
        type("etUser", user).type("etPass", pass).click("btnSignIn")
    }
    private fun Driver.status(): String {
        // This waits until the text is non-empty and differs from the signing_in message, so the
        // assertion sees the outcome rather than the in-progress text.
        until { text("tvStatus").let { it.isNotEmpty() && it != app.getString(R.string.signing_in) } }
        return text("tvStatus")
    }

    /** The stream URL given to the screen's player, if any. */
    private fun Activity.playing(): String? {
        // Collects the view and all of its descendants depth-first, starting from the decor view,
        // so player views nested at any depth are found.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // Returns the URI of the first PlayerView whose player has a current media item, or null
        // if there is none.
        return all(window.decorView).filterIsInstance<PlayerView>()
            .firstNotNullOfOrNull { it.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
    }

    @Test
    fun signsInWithServerUserAndPasswordThroughTheFirstSync() {
        config()
        val d = Driver().form()
        assertTrue(d.shown("etServer"))
        // The server is typed with padding and a trailing slash. Reaching home means the first
        // sync has finished.
        d.account(" $panel/ ", "demo", "demo").until { d.home() }
        // The saved server is trimmed but keeps its slash, so " $panel/ " is stored as "$panel/".
        // The playlist link is the empty fifth field.
        assertEquals(SavedLogin("xtream", "$panel/", "demo", "demo", "", "m3u8"), SessionStore.load(app))
        assertEquals("demo", Sources.account!!.username)
        // all is a suspend call. A non-empty live list shows that the sync actually loaded
        // channels.
        assertTrue(runBlocking { Sources.current!!.all(Section.LIVE) }.isNotEmpty())
    }

    @Test
    fun wrongPasswordExpiredAccountAndEmptyFieldsEachSayWhy() {
        config()
        val d = Driver().form()
        // An empty password here, and an empty server below, give err_fill_fields.
        d.account(panel, "demo", "")
        assertEquals(app.getString(R.string.err_fill_fields), d.status())
        d.account("", "demo", "demo")
        assertEquals(app.getString(R.string.err_fill_fields), d.status())
        // These two messages are the panel's own refusals as shown to the user.
        d.account(panel, "demo", "nope")
        assertEquals("Wrong username or password", d.status())
        d.account(panel, "expired", "expired")
        assertEquals("Your account is Expired. Contact support to renew.", d.status())
        // After four failures the button is usable again, the form stays on top and nothing has
        // been saved.
        assertTrue(d.view("btnSignIn").isEnabled)
        assertTrue(d.top is LoginActivity)
        assertNull(SessionStore.load(app))
    }

    @Test
    fun listedServersHideTheServerFieldAndPlaylistLoginCanBeOff() {
        config("servers" to JSONArray(listOf("{base}")), "allow_playlist_login" to false)
        val d = Driver().form()
        assertFalse(d.shown("etServer"))
        // allow_playlist_login false hides the mode row, so only account sign-in is possible.
        assertFalse(d.shown("modeRow"))
        d.account(null, "demo", "demo").until { d.home() }
        assertEquals(System.getProperty("ott.config.url")!!.substringBefore("/app/"), SessionStore.load(app)!!.server)
    }

    @Test
    fun playlistLinkSignsInAndLoadsItsGuideFromUrlTvg() {
        config()
        val d = Driver().form()
        d.click("btnModePlaylist")
        assertTrue(d.shown("etM3u"))
        // In playlist mode only the link field is visible.
        assertFalse(d.shown("etServer") || d.shown("etUser") || d.shown("etPass"))
        val link = "$panel/get.php?username=demo&password=demo&output=ts"
        d.type("etM3u", link).click("btnSignIn").until { d.home() }
        assertEquals("m3u", SessionStore.load(app)!!.type)
        assertEquals(link, SessionStore.load(app)!!.m3u)
        val src = Sources.current as M3uSource
        // The guide address comes from the playlist's url-tvg header and carries the same username
        // and password.
        assertEquals("$panel/xmltv.php?username=demo&password=demo", src.epgDownloadUrl())
        assertTrue(AppSettings.epgCount(app) > 0)
        // Asking for 3 programmes on channel "news.one" returns 3, which shows that the guide was
        // downloaded and stored.
        val now = runBlocking { EpgStore.get(app).query("news.one", System.currentTimeMillis(), 3) }
        assertEquals(3, now.size)
    }

    @Test
    fun aPlaylistLinkThatFailsIsNeverSaved() {
        config()
        val d = Driver().form().click("btnModePlaylist")
        // Sign In with an empty link fails with err_playlist_link.
        d.click("btnSignIn")
        assertEquals(app.getString(R.string.err_playlist_link), d.status())
        d.type("etM3u", "$panel/get.php?username=demo&password=nope").click("btnSignIn")
        assertEquals("127.0.0.1 answered with error 401 (Unauthorized)", d.status())
        assertNull(SessionStore.load(app))
    }

    @Test
    fun nextStartResumesTheSavedSignInAndAChangedPasswordAsksAgain() {
        config()
        Driver().signIn()
        val d = Driver().launch(LoginActivity::class.java)
        // With a saved session, a fresh launch reaches home without showing the form.
        d.until { d.home() }
        // The panel refuses the saved password: the form comes back with the reason, the session goes
        SessionStore.save(app, SavedLogin("xtream", panel, "demo", "old", "", "m3u8"))
        // The saved password "old" is refused, so the launch ends on the form with the panel's
        // reason.
        val again = Driver().launch(LoginActivity::class.java).until { shown("loginPanel") }
        assertEquals("Wrong username or password", again.text("tvStatus"))
        assertNull(SessionStore.load(app))
    }

    @Test
    fun firstSyncShowsEachRowThenContinueOrRetry() {
        config()
        // A saved playlist whose server is not up yet
        val port = ServerSocket(0).use { it.localPort }
        SessionStore.save(app, SavedLogin("m3u", "", "", "", "http://127.0.0.1:$port/get.php?username=demo&password=demo", ""))
        // Each launch waits for Retry and then checks all four rows. Live, movies and series fail,
        // while the guide row reads "Completed!".
        fun failedSync() = Driver().launch(LoginActivity::class.java).apply {
            until { shown("btnSyncRetry") }
            val rows = listOf("rowLive", "rowMovies", "rowSeries", "rowEpg").map { top.findViewById<View>(id(it)) }
            assertEquals(listOf("LIVE TV", "MOVIES", "SERIES", "GUIDE"),
                rows.map { it.findViewById<TextView>(R.id.tvSyncLabel).text.toString() })
            assertEquals(listOf("Failed", "Failed", "Failed", "Completed!"),
                rows.map { it.findViewById<TextView>(R.id.tvSyncDetail).text.toString() })
            assertTrue(text("tvSyncNote").startsWith("Some things didn't load."))
            assertTrue(top is LoginActivity)
        }
        // Continue leads home even though three rows failed.
        failedSync().click("btnSyncContinue").until { home() }
        val d = failedSync()
        // login is kept so its rows can still be read after home replaces it on top.
        val login = d.top
        // With the server now listening on the saved port, Retry completes the sync.
        StandIn.start(port, File("stubs"))
        d.click("btnSyncRetry").until { d.home() }
        val live = login.findViewById<View>(R.id.rowLive)
        assertEquals("Completed!", live.findViewById<TextView>(R.id.tvSyncDetail).text.toString())
        // On success the sub line ends with " channels, updated".
        assertTrue(live.findViewById<TextView>(R.id.tvSyncSub).text.endsWith(" channels, updated"))
    }

    @Test
    fun startScreenChoiceAndStartWithTheLastChannel() {
        config()
        Driver().signIn()
        AppSettings.setStartScreen(app, "guide")
        // With "guide" as the start screen, the first screen after LoginActivity that is not
        // finishing must be EpgActivity.
        val g = Driver().launch(LoginActivity::class.java).until { top !is LoginActivity && !top.isFinishing }.settle(300)
        assertEquals(EpgActivity::class.java, g.top.javaClass)
        // Closed, so the guide plays on nothing and notes no channel opened there
        g.stack.asReversed().forEach { c -> runCatching { c.pause() }; runCatching { c.stop().destroy() } }
        // With the last channel a live one, the sync is skipped and it plays again
        val channel = runBlocking { Sources.current!!.all(Section.LIVE) }[2]
        // The stream path ends at the dot, which leaves the extension open.
        val stream = "/live/demo/demo/${channel.id}."
        Library.addRecent(app, channel)
        AppSettings.setStartWithLastChannel(app, true)
        Library.noteLiveFrom(app, "live")
        val d = Driver()
        // The activity is built and set up straight onto the Driver's stack instead of through
        // launch.
        d.stack.add(Robolectric.buildActivity(LoginActivity::class.java).setup())
        val login = d.top
        // This waits until LiveActivity is on top and its player is playing the chosen channel's
        // stream.
        d.until { d.top is LiveActivity && d.top.playing()?.contains(stream) == true }
        // The sync panel never appeared, which shows that the sync was skipped.
        assertFalse(login.findViewById<View>(R.id.syncPanel).isShown)
    }
}
