/*
 * Robolectric tests on a TV-sized configuration that drive the app's background work against a
 * loopback HTTP server. Host serves a config built from stubs/config.json with test overrides
 * applied, and a gzipped XMLTV guide that honours If-None-Match. It also records every other
 * request as a post and every validator the guide download sends. Host.reserve must run in
 * @BeforeClass, before the app reads its config URL from system properties; the server itself
 * starts lazily on the first read of Host.base in @Before. Each test then works through the Driver
 * d (sign-in, launches, clicks, waits) and checks stored state, posted JSON, toasts and dialogs.
 */
package com.evroren.ott

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.CatchupBanner
import com.evroren.ott.data.DataRefresher
import com.evroren.ott.data.EpgDownloader
import com.evroren.ott.data.EpgStore
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.SavedLogin
import com.evroren.ott.data.Section
import com.evroren.ott.data.SessionStore
import com.evroren.ott.data.Sources
import com.evroren.ott.ui.LoginActivity
import com.evroren.ott.ui.ModernHomeActivity
import com.evroren.ott.ui.PlayerActivity
import com.evroren.ott.ui.ProviderMessages
import com.evroren.ott.ui.SettingsActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream

/**
 * Jobs 26-30: background refresh and the XMLTV download, boot and wake autostart, the heartbeat,
 * problem reports, the expiry warning and the provider popup.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class BackgroundTest {
    /**
     * The config host on loopback: stubs/config.json with [set] applied, what is posted to it,
     * and a gzipped XMLTV file at /guide.xml.gz that answers If-None-Match with 304.
     */
    private object Host {
        /**
         * Keys written over the served config; config() adds to it and every test clears it first.
         */
        val set = ConcurrentHashMap<String, Any>()
        /**
         * Each entry is "file-name body", for example "heartbeat.php {…}", so tests can filter by
         * endpoint and parse the JSON after the first space.
         */
        val posts = CopyOnWriteArrayList<String>()
        /**
         * One entry per guide request: the If-None-Match value, or "-" when none was sent.
         */
        val validators = CopyOnWriteArrayList<String>()
        /** Before the app reads its config URL (in @BeforeClass): a port for the host. */
        fun reserve() {
            // Reads StandIn.base first so it is set up before the port is chosen.
            StandIn.base
            // Port 0 lets the system pick a free port; the socket is closed at once so the server
            // can bind that port later.
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("ott.config.port", "$port")
            System.setProperty("ott.config.url", "http://127.0.0.1:$port/app/config.json")
        }
        /**
         * Starts the server on first access and returns its root URL.
         */
        val base: String by lazy {
            val port = System.getProperty("ott.config.port")!!.toInt()
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { x ->
                    val path = x.requestURI.path
                    var code = 200
                    val body = when {
                        // The served config has {base} replaced with StandIn.base, then every key
                        // in set put over it.
                        path.endsWith("config.json") -> JSONObject(File("stubs/config.json").readText()
                            .replace("{base}", StandIn.base)).apply { set.forEach { (k, v) -> put(k, v) } }.toString().toByteArray()
                        path.endsWith(".gz") -> {
                            validators += x.requestHeaders.getFirst("If-None-Match") ?: "-"
                            x.responseHeaders.set("ETag", "\"v1\"")
                            // A matching validator gets 304 with an empty body; anything else gets
                            // the whole gzipped guide with ETag "v1".
                            if (x.requestHeaders.getFirst("If-None-Match") == "\"v1\"") { code = 304; ByteArray(0) } else guide()
                        }
                        else -> { posts += path.substringAfterLast('/') + " " + x.requestBody.readBytes().decodeToString(); "{}".toByteArray() }
                    }
                    // For this server, -1 means the response has no body, which the 304 needs; any
                    // other body gets its exact length.
                    x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                    x.responseBody.use { it.write(body) }
                }
                start()
            }
            "http://127.0.0.1:$port"
        }

        private fun guide(): ByteArray {
            // Times are written with a numeric offset in a fixed zone, so the reader must honour
            // the offset to place them relative to now.
            val f = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }
            val now = System.currentTimeMillis(); val h = 3_600_000L
            fun p(ch: String, from: Long, to: Long, title: String) =
                "<programme start=\"${f.format(Date(now + from))}\" stop=\"${f.format(Date(now + to))}\" channel=\"$ch\"><title>$title</title></programme>"
            val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>" + p("A", -4 * h, -3 * h, "Earlier on A") +
                p("A", -h / 6, 5 * h / 6, "Now on A") + p("A", 30 * h, 31 * h, "Later on A") + p("b", -h / 6, 5 * h / 6, "Now on B") + "</tv>"
            return ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(xml.toByteArray()) } }.toByteArray()
        }
    }

    /**
     * Runs once before the app is created, so the config URL properties are already set when it
     * reads them.
     */
    companion object { @BeforeClass @JvmStatic fun host() = Host.reserve() }

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var d: Driver

    /**
     * Starts the server if needed, clears config overrides from earlier tests and gives each test
     * a fresh Driver.
     */
    @Before fun start() { Host.base; Host.set.clear(); d = Driver() }

    /**
     * Takes down every activity on d.stack, newest first; runCatching keeps one failure from
     * skipping the rest.
     */
    @After fun close() { d.stack.reversed().forEach { runCatching { it.pause().stop().destroy() } } }

    private fun session(user: String) {
        // Saves a login to StandIn.base for user, then clears Sources.current and Sources.account
        // so nothing from an earlier test stays in Sources.
        SessionStore.save(app, SavedLogin("xtream", StandIn.base, user, user, "", "ts"))
        Sources.current = null; Sources.account = null
    }

    /**
     * Applies the overrides and reloads the config synchronously, so the next step sees them.
     */
    private fun config(vararg pairs: Pair<String, Any>) { Host.set.putAll(pairs); runBlocking { RemoteConfig.load(app) } }

    /** Texts of every dialog still showing, top last. */
    private fun dialogTexts(): List<String> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { d.texts(it.window!!.decorView) }

    @Test
    fun signInFillsTheGuideAndStaleDataIsRefreshedOnItsInterval() {
        // Sign-in also downloads the guide, which the asserts below depend on.
        d.signIn()
        val now = System.currentTimeMillis()
        val news = runBlocking { EpgStore.get(app).query("news.one", now, 3) }
        assertTrue(news.first().start <= now && news.first().end > now)
        assertTrue(AppSettings.epgCount(app) > 100)
        assertFalse(AppSettings.contentStale(app)); assertFalse(AppSettings.epgStale(app))
        // Nothing is due: the start check leaves both alone
        DataRefresher.onAppStart(app)
        assertFalse(DataRefresher.isRunning)
        // The guide is older than its 4-hour interval: it is asked for again, and the panel's
        // unchanged guide (304) keeps what is stored
        AppSettings.setEpgHours(app, 4)
        // The last guide time is set 5 hours back against a 4-hour interval, which makes the guide
        // due.
        app.getSharedPreferences("app_settings", 0).edit().putLong("last_epg", now - 5 * 3_600_000L).commit()
        DataRefresher.onAppStart(app)
        assertTrue(DataRefresher.isRunning)
        // Waits for the refresh to finish before reading its steps.
        d.until { !DataRefresher.status.value.running }
        val steps = DataRefresher.steps.value
        // The second guide request carries the stored ETag, so the server answers 304 and the step
        // reports no change.
        assertEquals("Up to date (no changes on the server)", steps[DataRefresher.Step.EPG]!!.detail)
        assertEquals("8 channels", steps[DataRefresher.Step.LIVE]!!.detail)
        assertFalse(AppSettings.epgStale(app))
        // After the 304 the stored programmes are unchanged.
        assertEquals(news.map { it.title }, runBlocking { EpgStore.get(app).query("news.one", now, 3) }.map { it.title })
    }

    @Test
    fun guideDownloadUnpacksGzipKeepsItsWindowAndSendsValidatorsOnlyOverAStoredGuide() {
        val store = EpgStore.get(app)
        // An empty store means the first download sends no validator, the "-" recorded first.
        runBlocking { store.clear() }
        val url = Host.base + "/guide.xml.gz"
        val now = System.currentTimeMillis()
        fun titles(ch: String) = runBlocking { store.query(ch, 0, 10) }.map { it.title }
        // Channel keys match without case; rows end past two hours back and start within the days asked
        assertEquals(1, runBlocking { EpgDownloader.download(app, url, setOf("a"), 1) {} })
        assertEquals(listOf("Now on A"), titles("a"))
        // "Now on A" began 10 minutes (600000 ms) ago, inside the 500000–700000 ms band.
        assertTrue(runBlocking { store.query("a", now, 1) }.single().start in now - 700_000..now - 500_000)
        // The repeat sends "v1", gets 304 and returns UNCHANGED without touching the store.
        assertEquals(EpgDownloader.UNCHANGED, runBlocking { EpgDownloader.download(app, url, setOf("a"), 1) {} })
        assertEquals(listOf("Now on A"), titles("a"))
        // An empty store asks for the full guide; an archive keeps older rows; no channel set keeps all
        runBlocking { store.clear() }
        // After clearing, no validator is sent. The empty channel set keeps both channels, and the
        // archive entry for "a" keeps "Earlier on A", giving 3 rows; "Later on A" is still outside
        // one day.
        assertEquals(3, runBlocking { EpgDownloader.download(app, url, emptySet(), 1, mapOf("a" to 1)) {} })
        assertEquals(listOf("Earlier on A", "Now on A"), titles("a"))
        assertEquals(listOf("Now on B"), titles("b"))
        // The validator is sent only on the request made over a stored guide.
        assertEquals(listOf("-", "\"v1\"", "-"), Host.validators)
    }

    @Test
    fun bootAndWakeOpenTheAppOnlyWhenAskedAndTheOverlayPermissionIsPrompted() {
        val shadowApp = shadowOf(app)
        // Advances the main looper 5 s, then takes the next activity start, if any.
        fun started(): Intent? { looper.idleFor(Duration.ofSeconds(5)); return shadowApp.nextStartedActivity }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // With both autostart settings off, neither boot nor wake opens anything.
        assertNull(started())
        AppSettings.setAutostartBoot(app, true)
        BootReceiver().onReceive(app, Intent("android.intent.action.QUICKBOOT_POWERON"))
        looper.idleFor(Duration.ofSeconds(3))
        // Boot autostart waits: nothing after 3 s, yet started() finds the launch within 5 s more.
        assertNull(shadowApp.nextStartedActivity)
        val boot = started()!!
        assertEquals(LoginActivity::class.java.name, boot.component!!.className)
        // The launch is made from outside an activity, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(boot.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        AppSettings.setAutostartWake(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        // A screen of the app already showing: waking does not open it again
        Heartbeat.screenShown(app)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertNull(started())
        // Clears the visible mark so later steps and tests start from a hidden app.
        Heartbeat.screenHidden()
        // Switching autostart on in Settings asks for "Display over other apps" until it is granted
        AppSettings.setAutostartBoot(app, false); AppSettings.setAutostartWake(app, false)
        session("demo")
        // Without overlay permission, switching autostart on should ask for it.
        ShadowSettings.setCanDrawOverlays(false)
        d.launch(SettingsActivity::class.java).click("tileGeneral").click("btnAutostartBoot")
        assertTrue(AppSettings.autostartBoot(app))
        assertTrue(d.shows("One more permission"))
        // button1 is the dialog's positive button.
        d.click("android:id/button1")
        // The only intent sent outside the app is the overlay-permission settings page for this
        // package.
        val ask = d.external.single()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals(Uri.parse("package:com.evroren.ott"), ask.data)
        ShadowSettings.setCanDrawOverlays(true)
        d.click("btnAutostartWake")
        assertTrue(AppSettings.autostartWake(app))
        // Once the permission is granted, switching wake autostart on shows no dialog.
        assertNull(d.dialog())
    }

    @Test
    fun heartbeatIsPostedWhileShownAndACatchUpPlayIsNotCarriedOver() {
        session("demo")
        d.launch(SettingsActivity::class.java)
        // Posting starts once a screen is shown; this waits for the first heartbeat.
        d.until { Host.posts.any { it.startsWith("heartbeat.php ") } }
        val beat = JSONObject(Host.posts.first { it.startsWith("heartbeat.php ") }.substringAfter(' '))
        assertEquals("demo", beat.getString("user"))
        assertEquals("Main", beat.getString("profile"))
        assertTrue(beat.getString("session").isNotBlank() && beat.getString("install").isNotBlank())
        assertTrue(Heartbeat.onScreen)
        // Restores the saved source and takes channel number 1 to play.
        val news = runBlocking { Sources.restore(app)!!.all(Section.LIVE) }.first { it.num == 1 }
        PlaybackQueue.set(listOf(news), 0)
        // A banner is set before launching CATCHUP, which is what the player reports as watching.
        PlaybackQueue.catchup = CatchupBanner("Evening News", null, "World Desk", "", 0L, 1_800_000L)
        d.launch(PlayerActivity::class.java, Intent().putExtra("kind", "CATCHUP"))
        assertEquals("Evening News: World Desk (catch up)", Heartbeat.watching)
        d.back()
        // A LIVE launch reports only the channel name and clears the stored banner.
        d.launch(PlayerActivity::class.java, Intent().putExtra("kind", "LIVE"))
        assertEquals("Evening News", Heartbeat.watching)
        assertNull(PlaybackQueue.catchup)
        // Tearing the screens down marks the app as no longer on screen.
        close()
        assertFalse(Heartbeat.onScreen)
    }

    @Test
    fun problemReportIsPostedOnceIn30Seconds() {
        session("demo")
        d.launch(SettingsActivity::class.java).click("tileAccount").click("btnReport")
        assertTrue(d.shows("Report a problem"))
        // Choice 1 is the buffering issue; the report's item is empty because nothing is playing.
        d.pick(1)
        d.until { Host.posts.any { it.startsWith("report.php ") } }
        val report = JSONObject(Host.posts.single { it.startsWith("report.php ") }.substringAfter(' '))
        assertEquals("Keeps buffering or freezing", report.getString("issue"))
        assertEquals("demo", report.getString("user"))
        assertEquals("", report.getString("item"))
        d.until { ShadowToast.getTextOfLatestToast() == "Thanks — your report was sent to support" }
        // A second report within 30 s only shows a toast and posts nothing.
        d.click("btnReport").pick(0)
        assertEquals("Thanks — your last report was just sent", ShadowToast.getTextOfLatestToast())
        // Gives any stray post time to arrive before counting.
        d.settle(500)
        assertEquals(1, Host.posts.count { it.startsWith("report.php ") })
        // Turning reports off in the config blocks the dialog with a toast.
        config("reports_enabled" to false)
        d.click("btnReport")
        assertEquals("Reporting is turned off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiryWarnsOnceADayWithARenewCodeAndThePopupShowsOnceOrEveryStart() {
        val renew = "https://renew.example/crush?line=soon"
        config("renew_url" to renew, "popup_id" to "spring", "popup_title" to "Spring offer", "popup_message" to "Two months for one")
        // The user name selects an account that, going by the asserts, ends in 3 days.
        session("soon")
        d.launch(ModernHomeActivity::class.java)
        d.until { dialogTexts().contains("Subscription ending soon") }
        assertTrue(dialogTexts().containsAll(listOf("Spring offer", "Two months for one", renew,
            "Your subscription ends in 3 days.\nScan the code with your phone to renew.")))
        assertEquals("3 days left", (d.view("chipExpiry") as TextView).text)
        // Finds the dialog's bitmap image and decodes it as a QR code with ZXing; its text must be
        // the renew URL.
        val qr = (d.dialog()!!.window!!.decorView.find(ImageView::class.java) { it.drawable is BitmapDrawable }!!
            .drawable as BitmapDrawable).bitmap
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(renew, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text)
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Later the same day, and on the next start: neither shows again
        d.launch(ModernHomeActivity::class.java).settle(1500)
        // Resets the once-per-run popup mark to act as a fresh app start.
        newStart()
        d.launch(ModernHomeActivity::class.java).settle(1500)
        assertTrue(dialogTexts().isEmpty())
        // Every start: the popup comes back; a warning window shorter than the days left shows nothing
        config("popup_every_start" to true, "expiry_warn_days" to 2)
        // Clears the stored warning date so only the shorter warning window keeps the warning
        // away.
        app.getSharedPreferences("provider_msgs", 0).edit().remove("expiry_warned").commit()
        newStart()
        d.launch(ModernHomeActivity::class.java).settle(1500)
        // Only the popup shows: 3 days left exceeds the 2-day window, and the expiry chip is
        // hidden.
        assertEquals(listOf("Spring offer", "Two months for one", "OK"), dialogTexts())
        assertEquals(View.GONE, d.view("chipExpiry").visibility)
    }

    /** The popup is shown at most once per run of the app; a new run starts without that mark. */
    private fun newStart() = ProviderMessages::class.java.getDeclaredField("popupShownThisStart")
        .apply { isAccessible = true }.setBoolean(null, false)
}
