/*
 * Drives PlayerActivity and the screens around it under Robolectric in a TV-sized configuration.
 * The tests check resume positions, episode queues, live reconnects, the options menu, the sleep
 * timer, intents for external players and StallWatchdog's timing. Each test starts from the state
 * signedIn sets: an xtream login saved against StandIn.base, no current source, a cancelled sleep
 * timer and no series or catch-up in PlaybackQueue. Media starts a loopback HTTP server on first
 * use, and its WAV files give ExoPlayer real lengths to play through. Streams under StandIn.base
 * are expected to fail with playback errors instead. After each test, every launched activity is
 * torn down, newest first.
 */
package com.evroren.ott

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Positions
import com.evroren.ott.data.SavedLogin
import com.evroren.ott.data.Section
import com.evroren.ott.data.SessionStore
import com.evroren.ott.data.Sources
import com.evroren.ott.data.Watched
import com.evroren.ott.ui.MovieActivity
import com.evroren.ott.ui.MultiViewActivity
import com.evroren.ott.ui.PlayerActivity
import com.evroren.ott.ui.SeriesActivity
import com.evroren.ott.ui.SleepTimer
import com.evroren.ott.ui.StallWatchdog
import com.evroren.ott.ui.ViewerPrefs
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Jobs 20-24: the player, its options, the sleep timer, stall recovery and external players. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class PlayerTest {
    /**
     * Reads StandIn.base once before any test in the class runs, so its value is settled before
     * signedIn saves a login against it.
     */
    companion object { @BeforeClass @JvmStatic fun panel() { StandIn.base } }

    /** Serves /<secs>/<name>.wav: silent A-law WAV files that ExoPlayer times and plays here. */
    private object Media {
        /**
         * Built on first use and then shared by every later use in the same process. Binding port
         * 0 on loopback lets the system pick a free port, which the URL then carries.
         */
        val url: String by lazy {
            val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            srv.createContext("/") { x ->
                val n = 8000 * x.requestURI.path.split('/')[1].toInt()
                // The file is 44 header bytes plus n data bytes, written little-endian as the RIFF
                // layout requires.
                val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
                // The RIFF size counts everything after its own field: the 36 remaining header
                // bytes plus n.
                b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
                    .putShort(6).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
                    .put("data".toByteArray()).putInt(n)
                // The declared length is the whole buffer, so the client knows the exact size. use
                // closes the body, which ends the exchange.
                x.sendResponseHeaders(200, b.capacity().toLong()); x.responseBody.use { it.write(b.array()) }
            }
            srv.start()
            "http://127.0.0.1:${srv.address.port}"
        }
    }

    /**
     * Read on each access, so it follows the application Robolectric sets up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Recreated in signedIn before every test.
     */
    private lateinit var d: Driver
    /**
     * Restores the source from the saved login each time it is read. The !! fails the test at once
     * if nothing can be restored.
     */
    private val source get() = Sources.restore(app)!!

    /**
     * The login is saved before Driver is built. Sources.current is cleared so the next restore
     * reads this login, not a source left by an earlier test.
     */
    @Before fun signedIn() {
        SessionStore.save(app, SavedLogin("xtream", StandIn.base, "demo", "demo", "", "ts"))
        Sources.current = null
        // The timer and queue are global and outlive a test in the same process, so they are reset
        // here.
        SleepTimer.cancel()
        PlaybackQueue.series = null; PlaybackQueue.returnToSeries = false; PlaybackQueue.catchup = null
        d = Driver()
    }

    /**
     * Tears down the newest activity first. runCatching keeps one failed teardown from skipping
     * the rest.
     */
    @After fun close() { d.stack.reversed().forEach { runCatching { it.pause().stop().destroy() } } }

    /**
     * The cast fails the test if the view's player is not an ExoPlayer.
     */
    private fun player() = (d.view("playerView") as PlayerView).player as ExoPlayer
    /**
     * URI of the item the player holds now, used to check which stream the player was given.
     */
    private fun uri() = player().currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * The URL is built from id, not name, so entries that share an id share one file. By default
     * the entry is a series item numbered 1 with three archive days.
     */
    private fun wav(secs: Int, name: String, section: Section = Section.SERIES, id: String = name) =
        MediaItem(id, name, null, "${Media.url}/$secs/$id.wav", section, num = 1, archiveDays = 3)
    /**
     * kind is the string the player reads, such as LIVE, SERIES, MOVIES or CATCHUP. start_ms is
     * the requested starting position.
     */
    private fun play(kind: String, startMs: Long = 0L) =
        d.launch(PlayerActivity::class.java, Intent().putExtra("kind", kind).putExtra("start_ms", startMs))

    /** The view showing [text] (or ending in it) in [root], clicked through itself or its box. */
    private fun tap(root: View, text: String) {
        // Searches depth first with children in order, so the first visible match in layout order
        // wins. A TextView counts only if it or its parent is clickable.
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString().trim().endsWith(text) &&
                (v.isClickable || (v.parent as View).isClickable) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // On no match, the error includes every text on screen, so the missing label can be found.
        var v: View = find(root) ?: error("no \"$text\" in ${d.texts()}")
        // Climbs to the nearest clickable ancestor, so a label inside a clickable row clicks the
        // row.
        while (!v.isClickable) v = v.parent as View
        v.performClick(); d.settle(300)
    }

    /** The intent an app's open(ctx, ...) starts. */
    private fun opened(open: (Context) -> Unit): Intent {
        // Holds the last intent passed to startActivity. If open starts several, only the last is
        // returned.
        var started: Intent? = null
        // The wrapper records the intent instead of starting it, so open can be called without
        // launching anything.
        open(object : ContextWrapper(app) { override fun startActivity(intent: Intent) { started = intent } })
        // Fails the test if open started nothing.
        return started!!
    }

    /**
     * Every text the player_message view takes on, in order, filled by recordMessages.
     */
    private val messages = ArrayList<String>()
    private fun recordMessages() {
        val root = d.top.findViewById<ViewGroup>(android.R.id.content)
        // The view is found by tag and may not be in the tree yet, so the lookup waits for it.
        // Messages shown before the listener is attached are not recorded.
        d.until { root.findViewWithTag<TextView>("player_message") != null }
        root.findViewWithTag<TextView>("player_message").addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            // Records on each change, so a message that is quickly replaced is still caught.
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) { messages += s.toString() }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
    }

    @Test
    fun moviePageGivesThePlayerTheStreamAndTheSpotItStoppedAt() {
        // Looks the movie up by name in the source's movie list.
        val movie = runBlocking { source.all(Section.MOVIES) }.first { it.name == "Iron Harbor" }
        // Launches the movie page with exactly the intent MovieActivity.open builds.
        d.launch(MovieActivity::class.java, opened { MovieActivity.open(it, movie) })
        d.click("btnPlay")
        assertTrue(d.top is PlayerActivity)
        assertEquals("${StandIn.base}/movie/demo/demo/101.mp4", uri())
        // A movie with no saved position starts at 0.
        assertEquals(0L, player().currentPosition)
        // The stand-in's few bytes are no video: the error is shown with err_playback
        d.until { d.shows("Playback error: ERROR_CODE_") }
        // 125 000 ms is 2:05. It is set after the error is shown, so the page can only know it
        // from the position saved when the player is left.
        player().seekTo(125_000)
        d.back()
        assertTrue(d.top is MovieActivity)
        assertTrue(d.shows("You stopped at 2:05"))
        // Once a position is saved, the play button reads Resume.
        assertEquals("Resume", (d.view("btnPlay") as TextView).text)
        d.click("btnPlay")
        // Resume hands the player the saved 125 000 ms.
        assertEquals(125_000L, player().currentPosition)
    }

    @Test
    fun seriesResumesCountsDownToTheNextEpisodeAndReturnsToItsPage() {
        val series = runBlocking { source.all(Section.SERIES) }.first { it.name == "Harbour Lights" }
        // returnToSeries makes the end of the queue go back to this series' page.
        PlaybackQueue.series = series; PlaybackQueue.returnToSeries = true
        // Episode 1 is 120 s long and episode 2 is 20 s.
        val (ep1, ep2) = wav(120, "Harbour Lights S01E01") to wav(20, "Harbour Lights S01E02")
        PlaybackQueue.set(listOf(ep1, ep2), 0)
        play("SERIES", 60_000)
        d.until { player().isPlaying }
        // The 3 s window allows for playback moving on from the requested 60 000 ms before the
        // check.
        assertTrue(player().currentPosition in 60_000L..63_000L)
        // A pause saves the spot; past 90 % it marks the episode watched instead
        d.stack.last().pause(); d.stack.last().resume()
        // The pause and resume above must have stored the position.
        assertTrue(Positions.get(app, ep1.key)!! in 60_000L..63_000L)
        // 109 000 of 120 000 ms is about 90.8 %, just past the 90 % mark, and close enough to the
        // end for UP NEXT.
        player().seekTo(109_000)
        d.until { d.shows("UP NEXT") }
        d.stack.last().pause(); d.stack.last().resume()
        assertTrue(Watched.isWatched(app, ep1.key))
        // A watched episode keeps no saved position.
        assertEquals(null, Positions.get(app, ep1.key))
        assertTrue(d.shows("Harbour Lights S01E02"))
        val first = d.texts().first { it.startsWith("Playing in") }
        // Waits until the countdown text differs from its first value, showing that it counts
        // down.
        d.until { d.texts().any { it.startsWith("Playing in") && it != first } }
        tap(d.top.window.decorView, "Play now")
        // Play now moves the queue to the second episode at once.
        assertEquals(1, PlaybackQueue.index)
        assertEquals(ep2.streamUrl, uri())
        // The last episode ends: it is watched and the player returns to the series page
        d.until { player().isPlaying }
        // 19 000 of 20 000 ms leaves one second to play. The 10 s wait covers that and the return.
        player().seekTo(19_000)
        d.until(10_000) { d.top is SeriesActivity }
        assertTrue(Watched.isWatched(app, ep2.key))
        // The flag is cleared once used, so a later play does not go back to the series page.
        assertFalse(PlaybackQueue.returnToSeries)
    }

    @Test
    fun liveStartsAtTheEdgeAndAStalledStreamIsReconnected() {
        val news = runBlocking { source.all(Section.LIVE) }.first { it.num == 1 }
        // The channel is resolved so its stream URL is filled in before it is queued.
        PlaybackQueue.set(listOf(source.resolve(news)), 0)
        // start_ms is 5 000, yet the assertions below expect live play to begin at 0.
        play("LIVE", 5_000)
        assertEquals("${StandIn.base}/live/demo/demo/1.ts", uri())
        assertEquals(0L, player().currentPosition)
        // The stand-in's one TS packet fails; the watchdog prepares the stream again
        recordMessages()
        // Counts each entry into STATE_BUFFERING from here on as one prepare of the stream.
        var prepared = 0
        player().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_BUFFERING) prepared++ }
        })
        // Either reconnect message is accepted, depending on which path noticed the failure.
        d.until { prepared > 0 && messages.any { it == "Stream froze — reconnecting…" || it.startsWith("Reconnecting… (try ") } }
        // After reconnecting, the player keeps the same URL and stays at position 0.
        assertEquals("${StandIn.base}/live/demo/demo/1.ts", uri())
        assertEquals(0L, player().currentPosition)
    }

    @Test
    fun playerOptionsChangeThePictureAndReachTheOtherScreens() {
        // A 600 s WAV queued as live channel 1, so playback keeps running for the whole test.
        PlaybackQueue.set(listOf(wav(600, "Evening News", Section.LIVE, "1")), 0)
        play("LIVE")
        d.until { player().isPlaying }
        (d.view("playerView") as PlayerView).hideController()
        // With the controller hidden, DPAD_DOWN brings up the options dialog used below.
        d.key(KeyEvent.KEYCODE_DPAD_DOWN)
        val menu = d.dialog()!!.window!!.decorView
        // The labels are compared in screen order. A live play shows every BOXES label except
        // Speed.
        assertEquals(listOf("Start over", "Audio", "Subtitles / CC", "Video", "Aspect ratio", "History", "Multi-view",
            "Subtitle style", "Sleep timer", "Stream info", "Report"), d.texts().filter { it in BOXES })
        // The silent test stream has no track to choose: each box says so instead of a list
        tap(menu, "Audio")
        assertEquals("This stream has a single audio track", ShadowToast.getTextOfLatestToast())
        tap(menu, "Subtitles / CC")
        assertEquals("No subtitles or closed captions in this stream", ShadowToast.getTextOfLatestToast())
        // Zoom (crop) sets the view's resize mode to RESIZE_MODE_ZOOM.
        tap(menu, "Aspect ratio"); tap(menu, "Zoom (crop)")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, (d.view("playerView") as PlayerView).resizeMode)
        tap(menu, "Subtitle style"); tap(menu, "Size: Large")
        tap(menu, "Subtitle style"); tap(menu, "Background box: On")
        // Large is stored as a 1.3 scale, and the box setting as true.
        assertEquals(1.3f, ViewerPrefs.subtitleSize(app)); assertTrue(ViewerPrefs.subtitleBackground(app))
        // The Subtitle style box summarises both choices on one line.
        assertTrue(d.shows("Large · box"))
        tap(menu, "Sleep timer"); tap(menu, "30 minutes")
        // Once set, the timer box shows the time left in minutes.
        assertTrue(SleepTimer.active); assertTrue(d.texts().any { it.endsWith("min left") })
        tap(menu, "Stream info")
        assertTrue(d.texts().any { "Buffered:" in it })
        tap(menu, "History")
        // History lists the current channel by number and name, marked (now).
        assertTrue(d.shows("1  Evening News   (now)"))
        tap(menu, "History")
        tap(menu, "Report"); tap(menu, "Report a problem with this")
        assertTrue(d.shows("Report a problem with Evening News"))
        // Dismisses the report dialog so the next taps reach the menu.
        d.dialog()!!.dismiss()
        tap(menu, "Multi-view"); tap(menu, "Open multi-view with this channel")
        assertTrue(d.top is MultiViewActivity)
    }

    @Test
    fun startOverPlaysTheCurrentShowFromTheArchive() {
        // Channel 1 keeps the source's details, but its stream is swapped for a 600 s WAV so it
        // actually plays.
        PlaybackQueue.set(listOf(source.resolve(runBlocking { source.all(Section.LIVE) }.first { it.num == 1 })
            .copy(streamUrl = "${Media.url}/600/1.wav")), 0)
        play("LIVE")
        d.until { player().isPlaying }
        (d.view("playerView") as PlayerView).hideController()
        d.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // Start over asks first, and only the second tap confirms.
        tap(d.dialog()!!.window!!.decorView, "Start over"); tap(d.dialog()!!.window!!.decorView, "Play this show from the beginning")
        // Waits until catchup is set and a new activity is on top. The first player must then be
        // finishing.
        d.until { PlaybackQueue.catchup != null && d.top != d.stack.first().get() }
        assertTrue(d.stack.first().get().isFinishing)
        // The archive URL uses the timeshift path: a number, a start of the form yyyy-MM-dd:HH-mm,
        // and channel 1's .ts.
        assertTrue(Regex("${StandIn.base}/timeshift/demo/demo/\\d+/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/1\\.ts").matches(uri()))
        assertEquals("Evening News", PlaybackQueue.catchup!!.channel)

        // Zapped and rewound at once: the show is the new channel's, not the one known before
        val (one, three) = runBlocking { source.all(Section.LIVE) }.filter { it.num == 1 || it.num == 3 }
            .map { source.resolve(it).copy(streamUrl = "${Media.url}/600/${it.num}.wav") }
        // Cleared so the wait below only sees a catch-up made by this zap and rewind.
        PlaybackQueue.catchup = null
        PlaybackQueue.set(listOf(one, three), 0)
        play("LIVE")
        // Lets the player come up on channel 1 before the keys are sent.
        d.until { player().isPlaying }.settle()
        // CHANNEL_UP and then MEDIA_REWIND are sent back to back, with nothing run between them.
        for (k in listOf(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_REWIND))
            d.top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        d.until { PlaybackQueue.catchup != null }
        // The title must be the first programme of channel 3, the channel switched to, not channel
        // 1's.
        assertEquals(runBlocking { source.epg(three, 1) }.first().title, PlaybackQueue.catchup!!.title)

        // A catch-up play keeps its place while the app is away
        PlaybackQueue.set(listOf(wav(600, "Evening News: World Desk", Section.LIVE, "catchup:1:0")), 0)
        // Played as kind CATCHUP.
        play("CATCHUP")
        d.until { player().isPlaying }
        player().seekTo(200_000)
        // Goes to the background and back again, through pause, stop, restart and resume.
        d.stack.last().pause().stop(); d.stack.last().restart().resume()
        d.until { player().isPlaying }
        // The position must not fall back below the 200 000 ms reached before leaving.
        assertTrue(player().currentPosition >= 200_000)
    }

    @Test
    fun sleepTimerAsksAndOnlyNoAnswerSendsTheAppAway() {
        PlaybackQueue.set(listOf(wav(600, "Iron Harbor", Section.MOVIES)), 0)
        play("MOVIES")
        d.until { player().isPlaying }
        // Speed is offered for on-demand plays
        (d.view("playerView") as PlayerView).hideController()
        d.key(KeyEvent.KEYCODE_DPAD_DOWN)
        val menu = d.dialog()!!.window!!.decorView
        // Speed appears here because this is a movie play.
        tap(menu, "Speed"); tap(menu, "1.5x")
        assertEquals(1.5f, player().playbackParameters.speed)
        d.dialog()!!.dismiss()
        // Time on the main looper moves only when the test idles it.
        val looper = shadowOf(Looper.getMainLooper())
        // A 500 ms timer, with 800 ms of settling, is enough for it to fire.
        SleepTimer.set(500); d.settle(800)
        assertTrue(d.shows("Still watching? The app will close in a minute."))
        // The prompt pauses playback while it waits for an answer.
        assertFalse(player().playWhenReady)
        tap(d.dialog()!!.window!!.decorView, "Keep watching")
        assertTrue(player().playWhenReady)
        // 61 s covers the minute the prompt announces. After Keep watching, nothing sends the app
        // away.
        looper.idleFor(Duration.ofSeconds(61))
        assertFalse(shadowOf(d.top).isTaskMovedToBack)
        SleepTimer.set(500); d.settle(800)
        assertTrue(d.shows("Still watching?"))
        looper.idleFor(Duration.ofSeconds(61))
        // With no answer, the task goes to the back after the minute, and the prompt is gone.
        assertTrue(shadowOf(d.top).isTaskMovedToBack)
        assertEquals(null, d.dialog())
    }

    @Test
    fun externalPlayerGetsTheStreamTitleAndPosition() {
        // Movies open in the package org.videolan.vlc instead of the built-in player.
        AppSettings.setPlayer(app, "movies", "org.videolan.vlc")
        val movie = runBlocking { source.all(Section.MOVIES) }.first { it.name == "Night Convoy" }
        // The saved position is 3 723 000 ms (1:02:03) of 5 820 000.
        Positions.save(app, movie.key, 3_723_000, 5_820_000)
        d.launch(MovieActivity::class.java, opened { MovieActivity.open(it, movie) })
        d.click("btnPlay")
        // Exactly one intent for an external app must have been recorded.
        val i = d.external.single()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("${StandIn.base}/movie/demo/demo/102.mkv", i.dataString)
        assertEquals("video/*", i.type)
        assertEquals("org.videolan.vlc", i.`package`)
        // The title goes under two keys, and the position as both an int and a long, so players
        // that read either one get it.
        assertEquals("Night Convoy", i.getStringExtra("title"))
        assertEquals("Night Convoy", i.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(3_723_000, i.getIntExtra("position", 0))
        assertEquals(3_723_000L, i.getLongExtra("extra_position", 0))
        assertFalse(i.getBooleanExtra("from_start", true))
        assertTrue(d.top is MovieActivity)
        // The page stays in front, and the movie still heads the recents list.
        assertEquals(movie.key, Library.recents(app).first().key)
    }

    /** StallWatchdog's rules, on a player whose state the test sets. */
    @Test
    fun stallWatchdogFiresOnEachStallKindWithBackoffAndGrace() {
        // Read by the proxy on every call, so the test can change the player's state between runs.
        var state = Player.STATE_READY; var pos = 0L; var play = true; var error: PlaybackException? = null; var live = true
        // Only these four getters answer. Any other method returns null, which throws for a method
        // with a primitive return type.
        val p = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlayWhenReady" -> play; "getCurrentPosition" -> pos; "getPlaybackState" -> state
                "getPlayerError" -> error; else -> null
            }
        } as ExoPlayer
        val looper = shadowOf(Looper.getMainLooper())
        // Runs a new watchdog for secs seconds of looper time. Each restart is returned as the
        // whole seconds since start paired with the number the callback received.
        fun restarts(secs: Int, moving: Boolean = false, setup: (StallWatchdog) -> Unit = {}): List<Pair<Long, Int>> {
            val out = ArrayList<Pair<Long, Int>>()
            lateinit var w: StallWatchdog
            val t0 = SystemClock.elapsedRealtime()
            w = StallWatchdog({ p }, { live }) { out += (SystemClock.elapsedRealtime() - t0) / 1000 to it }
            w.start(); setup(w)
            // With moving set, the position gains 1 000 ms each second, so playback is seen to
            // advance.
            repeat(secs) { if (moving) pos += 1000; looper.idleFor(Duration.ofSeconds(1)) }
            // Stopped, so this watchdog cannot call back during a later run.
            w.stop()
            return out
        }
        // Frozen picture: 6 s, then the 2 s, 4 s backoff plus a frozen window before each retry
        assertEquals(listOf(8L to 1, 16L to 2, 26L to 3), restarts(27))
        // A moving position never counts as frozen.
        assertEquals(emptyList<Pair<Long, Int>>(), restarts(30, moving = true))
        play = false
        // No restarts while the player is not set to play.
        assertEquals(emptyList<Pair<Long, Int>>(), restarts(30))
        play = true; state = Player.STATE_BUFFERING
        // Staying in buffering brings the first restart at 12 s.
        assertEquals(listOf(12L to 1), restarts(13))
        state = Player.STATE_ENDED
        // A live stream that has ended is restarted after 2 s.
        assertEquals(listOf(2L to 1), restarts(3))
        live = false
        // Once the stream is not live, ended is left alone.
        assertEquals(emptyList<Pair<Long, Int>>(), restarts(20))
        state = Player.STATE_IDLE
        // Idle with no error brings no restart.
        assertEquals(emptyList<Pair<Long, Int>>(), restarts(20))
        error = ExoPlaybackException.createForSource(IOException("gone"), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        // Idle with a network error restarts after 2 s, even when the stream is not live.
        assertEquals(listOf(2L to 1), restarts(3))
        // A user's seek holds detection off for 20 s, then the frozen window runs again
        state = Player.STATE_READY
        // The seek is noted 5 s after start. The only restart comes at 30 s, so nothing fires
        // during the hold.
        assertEquals(listOf(30L to 1), restarts(31) { w -> looper.idleFor(Duration.ofSeconds(5)); w.noteSeek() })
    }

    @Test
    fun sleepTimerLabelsAndFiresOnce() {
        assertEquals("Off", SleepTimer.label())
        // 90 min 30 s reads as 1h 30m: seconds are left out of the label.
        SleepTimer.set(90 * 60_000L + 30_000)
        assertEquals("1h 30m left", SleepTimer.label())
        SleepTimer.set(30_000)
        // 30 s reads as 1 min: under a minute still shows as one.
        assertEquals("1 min left", SleepTimer.label())
        val fired = ArrayList<Boolean>()
        // Records whether the timer is still active at the moment it fires.
        SleepTimer.listener = { fired += SleepTimer.active }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Fired exactly once, and the timer had already switched itself off.
        assertEquals(listOf(false), fired)
        assertEquals("Off", SleepTimer.label())
        SleepTimer.set(1_000); SleepTimer.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Cancelling before the time is up means the listener is not called again.
        assertEquals(1, fired.size)
    }
}

/**
 * Every options-box label, Speed included. The live test keeps only screen texts found in this
 * set, so other text is ignored.
 */
private val BOXES = setOf("Start over", "Audio", "Subtitles / CC", "Video", "Aspect ratio", "Speed", "History", "Multi-view",
    "Subtitle style", "Sleep timer", "Stream info", "Report")
