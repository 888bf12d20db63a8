/*
 * Checks the catch-up screen from category choice to playback, and how XtreamSource builds
 * timeshift URLs. The UI test walks categories, channels and recordings grouped by day with remote
 * keys. It then plays one and matches the stream URL against the timeshift pattern and the queue's
 * catchup record. The URL test moves the device's default zone away from the panel's, so the stamp
 * only comes out right if it follows the panel's clock. The default zone is restored afterwards.
 */
package com.evroren.ott

import android.view.KeyEvent
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Section
import com.evroren.ott.data.XtreamSource
import com.evroren.ott.ui.CatchupActivity
import com.evroren.ott.ui.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

/** Job 18 (catch-up) and the timeshift URL rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class CatchupTest {
    // before the app is created: its start reads the config URL
    companion object { @BeforeClass @JvmStatic fun standIn() { StandIn.base } }

    /**
     * Created on first use inside a test, after the class setup, and once per test instance.
     */
    private val d by lazy { Driver().signIn() }

    private fun rv(id: String) = d.view(id) as RecyclerView
    /**
     * -1 when nothing in the programme list has focus.
     */
    private fun focusedRow() = rv("rvProgrammes").let { r -> r.focusedChild?.let { r.getChildAdapterPosition(it) } ?: -1 }
    /**
     * View type 0 is a day header row.
     */
    private fun isHeader(pos: Int) = rv("rvProgrammes").adapter!!.getItemViewType(pos) == 0
    private fun text(id: String) = d.text(id)
    /** A remote key, with a short settle. */
    private fun press(code: Int) = d.key(code, 300)
    /**
     * The day part of the focused recording's description, so two recordings can be compared by
     * day.
     */
    private fun day() = text("tvProgDesc").substringBefore("  ·")

    @Test
    fun catchupCategoriesChannelsDaysAndPlayViaTimeshift() {
        // The header counts the channels in the chosen category.
        d.launch(CatchupActivity::class.java).until { text("tvHeader") == "Catch up: All catch up channels (3)" }
        assertTrue(d.texts().containsAll(listOf("All catch up channels", "News", "Sports", "Kids", "Evening News", "Sport One", "Cartoon Corner")))
        assertTrue("only categories holding catch-up", !d.shows("Entertainment"))
        d.row("rvCategories", 2).performClick()
        d.until { text("tvHeader") == "Catch up: Sports (1)" }
        d.row("rvChannels", 0).requestFocus()
        // The title shows the channel number, the name and the archive length.
        assertEquals("3  Sport One   (2 days)", text("tvChannelTitle"))
        d.until { "recordings, newest first" in text("tvProgStatus") }
        // Row 0 is the newest day's header, so row 1 holds the newest recording.
        assertTrue((d.row("rvProgrammes", 0) as TextView).text in listOf("Today", "Yesterday"))

        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1, focusedRow())                              // the newest recording, under its day
        val newest = day()
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)                       // a day back
        assertNotEquals(newest, day())
        // The focused recording sits right below a day header.
        assertTrue(isHeader(focusedRow() - 1))
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(1, focusedRow())
        // BACK from the programmes returns focus to the channel list.
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(rv("rvChannels").hasFocus())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        rv("rvProgrammes").focusedChild.performClick()

        d.until { d.top is PlayerActivity }
        assertEquals("CATCHUP", d.top.intent.getStringExtra("kind"))
        // The queue keeps the recording's channel and its start and end in ms.
        val banner = PlaybackQueue.catchup!!
        assertEquals("Sport One", banner.channel)
        val url = PlaybackQueue.current!!.streamUrl!!
        // The path holds the length in minutes, a yyyy-MM-dd:HH-mm stamp and channel id 3.
        val m = Regex("${Regex.escape(StandIn.base)}/timeshift/demo/demo/(\\d+)/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/3\\.ts").matchEntire(url)
        assertTrue(url, m != null)
        // Integer division gives whole minutes, so a 90-minute show gives 90.
        assertEquals((banner.end - banner.start) / 60_000, m!!.groupValues[1].toLong())
        // The panel serves it only for a stamp inside the channel's archive on the server's clock.
        assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
        // Polls until one PlayerView's player holds exactly this URL.
        val players = d.top.window.decorView.all(PlayerView::class.java)
        d.until { players.any { it.player?.currentMediaItem?.localConfiguration?.uri?.toString() == url } }
    }

    @Test
    fun timeshiftUrlUsesTheServerClockAndWholeMinutes() = runBlocking<Unit> {
        // Saved so that finally can restore it for later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))    // the device's clock differs from the panel's
        try {
            val src = XtreamSource(StandIn.base, "demo", "demo")
            src.authenticate()                                     // the panel's clock: Europe/London
            val noonUtc = 1_782_907_200_000L                       // 2026-07-01 12:00 UTC, 13:00 in London
            // A 90-minute show starting at noonUtc.
            val e = src.catchupEntry("Match Day Live", "", noonUtc, noonUtc + 90 * 60_000)
            // 13:00 is London time; the Tokyo default zone would give a different stamp.
            assertEquals("2026-07-01:13-00", e.stamp)
            val ch = src.all(Section.LIVE).first { it.id == "3" }
            assertEquals("${StandIn.base}/timeshift/demo/demo/90/2026-07-01:13-00/3.ts", src.catchupUrl(ch, e))
            // A 30-second show still gets 1 in the minutes part of the path.
            assertTrue(src.catchupUrl(ch, e.copy(end = noonUtc + 30_000)).contains("/demo/demo/1/"))

            val now = System.currentTimeMillis()
            val archive = src.archive(ch)
            // Every recording started before now and within the last 48 hours (2 × 86 400 000 ms).
            assertTrue(archive.isNotEmpty() && archive.all { it.start < now && it.start >= now - 2 * 86_400_000L })
            // The source returns the archive oldest first.
            assertEquals(archive.sortedBy { it.start }, archive)
            // Recordings listed by the panel carry the same stamp start-over builds for a show.
            archive.forEach { assertEquals(src.catchupEntry(it.title, "", it.start, it.end).stamp, it.stamp) }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
