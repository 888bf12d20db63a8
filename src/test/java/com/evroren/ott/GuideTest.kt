/*
 * Drives the TV guide and its reminders through Driver against the panel that StandIn serves, on a
 * television-sized screen. The shared Driver `d` is lazy, so each test that touches it signs in
 * once, after the @BeforeClass has pointed the config URL at the panel. openGuide waits for the
 * sign-in's guide import to finish before it launches EpgActivity. It then focuses row 0 so that
 * the details pane shows what airs now. Tests then press remote keys with short settles and read
 * state back through view ids, PlayerView URIs and the Reminders store. The reminder test moves
 * the stored reminder to the near future rather than the clock.
 */
package com.evroren.ott

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.data.DataRefresher
import com.evroren.ott.data.EpgStore
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Reminders
import com.evroren.ott.data.Section
import com.evroren.ott.ui.EpgActivity
import com.evroren.ott.ui.EpgTimelineView
import com.evroren.ott.ui.PlayerActivity
import com.evroren.ott.ui.TimeRulerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 16 (TV guide) and 17 (reminders). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class GuideTest {
    // before the app is created: its start reads the config URL
    companion object { @BeforeClass @JvmStatic fun standIn() { StandIn.base } }

    /**
     * JUnit makes a fresh test instance per test method, so each test that uses `d` gets its own
     * signed-in Driver.
     */
    private val d by lazy { Driver().signIn() }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are the titles that can air on the first channel. Checks accept any of them, because
     * which one is on depends on the wall clock.
     */
    private val news = listOf("Morning Headlines", "Business Today", "World Desk", "Weather Watch", "Local Matters")

    /**
     * This is the stream URL the app builds for live channel [id] on the "demo" line. For example,
     * url(2) is the base followed by "/live/demo/demo/2.ts".
     */
    private fun url(id: Int) = "${StandIn.base}/live/demo/demo/$id.ts"
    private fun rv(id: String) = d.view(id) as RecyclerView
    /**
     * Returns the URI of the item loaded in the named PlayerView's player. It is null when there
     * is no player or no item, which is how the tests tell which channel a player is tuned to.
     */
    private fun uri(id: String) = (d.view(id) as PlayerView).player?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun text(id: String) = d.text(id)
    /** A remote key, with a short settle. */
    private fun press(code: Int) = d.key(code, 300)
    /**
     * Floors the current time to a half hour. For example, 10:47:12 becomes 10:30:00, the value
     * the ruler's windowStart must equal when it opens.
     */
    private fun halfHour() = System.currentTimeMillis().let { it - it % 1_800_000 }
    /**
     * Only VISIBLE counts as open, so both INVISIBLE and GONE read as closed.
     */
    private fun drawerOpen() = d.view("categoryDrawer").visibility == View.VISIBLE

    /** Opens the guide (All channels, as nothing is a favourite) with the first row focused on what airs now. */
    private fun openGuide() {
        // Without this wait the grid could be built before the store holds any programmes.
        d.until(60_000) { !DataRefresher.status.value.running && !EpgStore.get(app).isEmpty() }   // the sign-in's guide import is done
        // 8 is the number of channels in All channels on the served panel.
        d.launch(EpgActivity::class.java).until { rv("rvGrid").adapter!!.itemCount == 8 }
        d.row("rvGrid", 0).requestFocus()
        // "min left" appears only for a programme airing now, so this confirms that focus sits on
        // the current programme.
        d.until { text("tvProgTitle") in news && text("tvProgLeft").endsWith("min left") }
    }

    @Test
    fun guideGridDrawerDetailsWindowPreviewAndFullScreen() {
        openGuide()
        // With nothing marked as a favourite, the guide opens on All channels. The ◀ prefix marks
        // the category header.
        assertEquals("◀  All channels", text("tvCategory"))
        assertEquals("1  Evening News", text("tvProgChannel"))
        d.until { uri("previewPlayer") == url(1) }                // the first row plays in the preview
        val ruler = d.view("ruler") as TimeRulerView
        val start = ruler.windowStart
        assertEquals(halfHour(), start)

        // One counter serves both loops, so a window that never moves fails the check instead of
        // looping forever.
        var presses = 0
        // Each right press moves focus one programme on. The window only slides once focus passes
        // its right edge, so the number of presses needed varies.
        while (ruler.windowStart == start) { press(KeyEvent.KEYCODE_DPAD_RIGHT); check(++presses < 10) }
        assertTrue("the window slides on by half hours", ruler.windowStart > start && (ruler.windowStart - start) % 1_800_000L == 0L)
        assertTrue(text("tvProgTitle") in news && !text("tvProgLeft").endsWith("min left"))
        assertEquals(View.GONE, d.view("progressProg").visibility)   // a programme still to come
        // Left presses walk back programme by programme, then leave the first column for the
        // drawer.
        while (!drawerOpen()) { press(KeyEvent.KEYCODE_DPAD_LEFT); check(++presses < 25) }
        assertEquals("never before the current half hour", halfHour(), ruler.windowStart)
        assertTrue(text("tvProgLeft").endsWith("min left"))

        d.row("rvCategories", 4).performClick()                     // Search, Recent, Favourites, All, News
        // Picking a category closes the drawer and leaves the grid with News' two channels.
        d.until { text("tvCategory") == "◀  News" && rv("rvGrid").adapter!!.itemCount == 2 && !drawerOpen() }
        d.row("rvGrid", 1).requestFocus()
        d.until { text("tvProgChannel") == "2  World Report" && text("tvProgLeft").endsWith("min left") }
        // This first click tunes the preview only. The next click on the same row opens the full
        // player.
        d.row("rvGrid", 1).performClick()
        d.until { uri("previewPlayer") == url(2) }
        assertEquals(View.GONE, d.view("fullPlayer").visibility)
        d.row("rvGrid", 1).performClick()                           // OK on the playing row: full screen
        assertEquals(View.VISIBLE, d.view("fullPlayer").visibility)
        assertEquals("2   World Report", text("tvBannerTitle"))

        // Back steps out one level at a time: first the full player, then the grid into the
        // drawer, then the guide itself.
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, d.view("fullPlayer").visibility)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(drawerOpen())
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(d.top !is EpgActivity)
    }

    @Test
    fun autoplayLiftsTheCoverWhenTheLastChannelsGroupHasEmptied() {
        // A copy of the stand-in whose Kids group has lost its channels
        val (_, address) = StandIn.copy { dir ->
            val panel = JSONObject(File(dir, "panel.json").readText())
            val channels = panel.getJSONArray("channels")
            // Drops every channel whose cat is "3", so this copy's Kids group is empty.
            panel.put("channels", JSONArray((0 until channels.length()).map { channels.getJSONObject(it) }.filter { it.getString("cat") != "3" }))
            File(dir, "panel.json").writeText(panel.toString())
        }
        // A separate Driver signs in against the copy, so this test never uses the shared `d`.
        val g = Driver().signIn(server = address)
        // Makes a Kids channel the most recent one, so autoplay turns to a group that has no
        // channels left.
        Library.addRecent(app, MediaItem("5", "Cartoon Corner", null, "$address/live/demo/demo/5.ts", Section.LIVE, "3"))
        g.launch(EpgActivity::class.java, Intent().putExtra(EpgActivity.EXTRA_AUTOPLAY, true))
            .until { g.text("tvCategory") == "◀  Kids" && g.shows("Nothing in this category yet") }
        // The full player stays hidden, because there is nothing in the group to play.
        assertEquals(View.GONE, g.view("fullPlayer").visibility)
    }

    @Test
    fun reminderSetInTheGuideFiresAndTunes() {
        openGuide()
        // Moves focus off the current programme, since a reminder is offered only for a programme
        // still to come.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)                         // the next programme
        val title = text("tvProgTitle")
        d.row("rvGrid", 0).performClick()
        d.settle(300)
        // The dialog for a future programme offers both watching its channel now and a reminder.
        assertTrue(d.shows("Watch Evening News now"))
        d.pick(0)                                                  // Remind me
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reminder set for"))
        // single() fails unless exactly one reminder is stored.
        val r = Reminders.all(app).single()
        assertEquals(title, r.title)
        assertEquals("Evening News", r.channel.name)
        assertTrue(r.start > System.currentTimeMillis())
        // The row's timeline marks reminders by their start times, so the set must hold just this
        // one start.
        assertEquals(setOf(r.start), d.row("rvGrid", 0).findViewById<EpgTimelineView>(R.id.timeline).reminderStarts)
        d.row("rvGrid", 0).performClick()
        d.settle(300)
        // Clicking the same programme again now offers to cancel the reminder instead.
        assertTrue(d.shows("Cancel reminder"))
        press(KeyEvent.KEYCODE_BACK)

        // The wall clock can't be moved here: the stored reminder is moved to start in 30 s instead.
        val soon = System.currentTimeMillis() + 30_000
        // The reminder is removed by channel key and start, then re-added starting 30 s ahead and
        // ending half an hour after that. The store still holds exactly one reminder.
        Reminders.remove(app, r.channel.key, r.start)
        Reminders.add(app, Reminders.Reminder(r.channel, r.title, soon, soon + 1_800_000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))   // the next reminder poll
        d.until { d.shows("Starting soon") }
        assertTrue(d.shows(title) && d.texts().any { "Evening News" in it && "·" in it })
        (d.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        d.until { d.top is PlayerActivity }
        // Evening News is channel 1 on the demo line.
        assertEquals(url(1), PlaybackQueue.current?.streamUrl)
        assertEquals("LIVE", d.top.intent.getStringExtra("kind"))
        assertTrue("a fired reminder is gone", Reminders.all(app).isEmpty())
    }
}
