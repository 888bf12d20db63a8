/*
 * Tests Live TV, multi-view and the rules of NumberEntry. Most tests share a lazily signed-in
 * Driver and open LiveActivity on the categories the panel serves. openAll picks All channels and
 * waits for its eight channels. Stream URLs are built per line, so multi-view checks can tell a
 * screen on the "soon" line from one on "demo". numberEntryRules runs NumberEntry on a bare
 * Activity. It feeds it key events and advances the main looper's clock past the commit delay.
 */
package com.evroren.ott

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.MultiViewLines
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Section
import com.evroren.ott.data.Sources
import com.evroren.ott.ui.LiveActivity
import com.evroren.ott.ui.LoginActivity
import com.evroren.ott.ui.MultiViewActivity
import com.evroren.ott.ui.PlayerActivity
import com.evroren.ott.ui.NumberEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 15 (Live TV) and 19 (Multi-view), and the channel-number entry rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class LiveTest {
    private val d by lazy { Driver().signIn() }
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * For example, url(3, "soon") is the base followed by "/live/soon/soon/3.ts".
     */
    private fun url(id: Int, line: String = "demo") = "${StandIn.base}/live/$line/$line/$id.ts"
    private fun rv(id: String) = d.view(id) as RecyclerView
    /**
     * Gives the adapter position of the row that holds focus. It is null when focus lies outside
     * the list.
     */
    private fun focusedRow(list: String) = rv(list).focusedChild?.let { rv(list).getChildAdapterPosition(it) }
    private fun uri(pv: PlayerView?) = pv?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun uri(id: String) = uri(d.view(id) as PlayerView)
    private fun text(id: String) = d.text(id)
    /** A remote key, with a short settle. */
    private fun press(code: Int) = d.key(code, 300)

    /** Opens Live TV on "All channels". */
    private fun openAll() {
        // Row 2 is All channels, after recents and Favourites. More than three rows means the
        // panel's groups have arrived.
        d.launch(LiveActivity::class.java).until { rv("rvCategories").adapter!!.itemCount > 3 }
        d.row("rvCategories", 2).performClick()
        d.until { text("tvHeader").startsWith("All channels") && rv("rvChannels").adapter!!.itemCount == 8 }
    }

    @Test
    fun liveTvPreviewFullScreenZapNumberPreviousAndBack() {
        // With nothing watched, Live TV opens on its empty recents.
        d.launch(LiveActivity::class.java).until { d.shows("Nothing watched yet.") }   // lands on the empty recents
        assertTrue(d.texts().containsAll(listOf("Favourites", "All channels", "News", "Sports")))
        d.row("rvCategories", 2).performClick()
        d.until { rv("rvChannels").adapter!!.itemCount == 8 }
        d.row("rvChannels", 0).requestFocus()
        // This is checked straight after focusing, because the preview tunes only once focus has
        // rested.
        assertNull("no preview before focus rests", uri("previewPlayer"))
        d.until { uri("previewPlayer") == url(1) }
        assertEquals("1  Evening News", text("tvInfoChannel"))
        d.until { NEWS.any { it in text("tvInfoNow") } && text("tvInfoNext").isNotEmpty() }

        d.row("rvChannels", 0).performClick()
        d.settle(300)
        assertEquals(View.VISIBLE, d.view("fullPlayer").visibility)
        assertEquals(url(1), uri("fullPlayer"))
        assertEquals("1   Evening News", text("tvBannerTitle"))
        d.until { text("tvBannerSub").startsWith("Now ") && "\nNext " in text("tvBannerSub") }

        // Up in the full player zaps to the next channel, from 1 to 2.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(url(2), uri("fullPlayer"))
        // Two channel-downs go from 2 to 1 and then wrap to 8.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN); press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("zap wraps from the first channel to the last", url(8), uri("fullPlayer"))
        // A digit tunes only after the entry commits, hence the wait.
        press(KeyEvent.KEYCODE_5).until { uri("fullPlayer") == url(5) }
        assertEquals("5   Cartoon Corner", text("tvBannerTitle"))
        // The last-channel key goes back to the channel before 5, which is 8.
        press(KeyEvent.KEYCODE_LAST_CHANNEL).until { uri("fullPlayer") == url(8) }

        press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, d.view("fullPlayer").visibility)
        // Leaving full screen keeps the preview on the channel last watched.
        assertEquals(url(8), uri("previewPlayer"))
        assertTrue(rv("rvChannels").hasFocus())
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(rv("rvCategories").hasFocus())
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(d.top !is LiveActivity)
    }

    @Test
    fun numberInTheListFavouritesAndSortKeepTheChannel() {
        openAll()
        d.row("rvCategories", 3).performClick()                   // News: channels 1 and 2
        d.until { rv("rvChannels").adapter!!.itemCount == 2 }
        // Channel 7 is not in News, so the list switches to All channels and focuses row 6, since
        // channel 7 is seventh there.
        press(KeyEvent.KEYCODE_7)                                // not in News: found in All channels
        d.until { text("tvHeader").startsWith("All channels") && text("tvInfoChannel") == "7  Music Mix" }
        assertEquals(6, focusedRow("rvChannels"))

        // MENU toggles the focused channel's favourite.
        press(KeyEvent.KEYCODE_MENU)                             // files the focused channel
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        assertEquals("Remove from favourites", text("btnFav"))

        // Sort dialog item 2 is A – Z. Focus follows the channel to its new position.
        d.click("btnSort").pick(2)                               // A – Z
        assertEquals("Sort: A – Z", text("btnSort"))
        d.until { focusedRow("rvChannels") == 4 }                // Music Mix, 5th of A–Z
        assertEquals("Cartoon Corner", (d.row("rvChannels", 0).findViewById<TextView>(R.id.tvName)).text)
        assertEquals("7  Music Mix", text("tvInfoChannel"))

        d.row("rvCategories", 1).performClick()
        d.until { text("tvHeader").startsWith("Favourites") && rv("rvChannels").adapter!!.itemCount == 1 }
        d.row("rvChannels", 0).requestFocus()
        // A second MENU removes the favourite, leaving Favourites with no rows.
        press(KeyEvent.KEYCODE_MENU)                             // un-favouriting empties the group
        d.until { d.shows("No favourites here yet") && rv("rvChannels").adapter!!.itemCount == 0 }
    }

    @Test
    fun startWithLastChannelAutoplaysItFullScreen() {
        // Nothing watched yet: the autoplay cover comes down over the empty recents
        d.launch(LiveActivity::class.java, Intent().putExtra(LiveActivity.EXTRA_AUTOPLAY, true))
            .until { d.shows("Nothing watched yet.") }
        // Autoplay with no recents keeps the full player hidden.
        assertEquals(View.GONE, d.view("fullPlayer").visibility)
        openAll()
        d.row("rvChannels", 2).requestFocus()
        // A preview that has settled makes the channel the last one watched.
        d.until { uri("previewPlayer") == url(3) }               // Sport One is now the last channel
        // The first back moves from the channels to the categories, and the second leaves Live TV.
        press(KeyEvent.KEYCODE_BACK); press(KeyEvent.KEYCODE_BACK)
        AppSettings.setStartWithLastChannel(app, true)
        // Launching from LoginActivity with start-with-last-channel set goes to Live TV and plays
        // channel 3 full screen.
        d.launch(LoginActivity::class.java).until { d.top is LiveActivity && uri("fullPlayer") == url(3) }
        assertEquals(View.VISIBLE, d.view("fullPlayer").visibility)
        assertEquals("3   Sport One", text("tvBannerTitle"))
        assertTrue(text("tvHeader").startsWith("Recently viewed"))
    }

    @Test
    fun startOverRightAfterAZapTakesTheNewChannelsShow() {
        openAll()
        d.row("rvChannels", 0).requestFocus()
        d.until { uri("previewPlayer") == url(1) }
        d.row("rvChannels", 0).performClick()
        d.until { text("tvBannerSub").startsWith("Now ") }             // Evening News' show is known
        // These are key downs only, with no settle between them. Two ups go from 1 to 3, and the
        // rewind lands before channel 3's guide has loaded.
        for (k in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_REWIND))
            d.top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))   // before Sport One's guide loads
        d.until { d.top is PlayerActivity }
        // The !! fails the test when no source was saved at sign-in.
        val source = Sources.restore(app)!!
        val sport = runBlocking { source.all(Section.LIVE) }.first { it.num == 3 }
        // Catch-up must use the first programme of Sport One's guide, not the show of the channel
        // zapped away from.
        assertEquals(runBlocking { source.epg(sport, 1) }.first().title, PlaybackQueue.catchup!!.title)
    }

    @Test
    fun multiViewAddsChangesAndRemovesScreensOnTheirOwnLines() {
        // Slot 0 holds the line for screen 2. Screen 3 has no line.
        MultiViewLines.set(app, 0, MultiViewLines.Line("soon", "soon"))   // a line for screen 2 only
        openAll()
        d.row("rvChannels", 0).performClick()
        d.settle(300); press(KeyEvent.KEYCODE_DPAD_DOWN)         // the player's options
        clickText("Multi-view")
        clickText("Open multi-view with this channel")
        d.until { d.top is MultiViewActivity }
        d.dialog()!!.dismiss()                                   // the options stay behind, on the Live screen

        // The PlayerViews come in drawing order. Each one's parent frame takes the clicks, and the
        // frame's child 1 is its label.
        val views = d.top.window.decorView.all(PlayerView::class.java)
        val frames = views.map { it.parent as View }
        val labels = frames.map { ((it as ViewGroup).getChildAt(1) as TextView) }
        // Returns the volume of screen i's player. The cast assumes every screen uses ExoPlayer.
        fun volume(i: Int) = (views[i].player as ExoPlayer).volume
        assertEquals(url(1), uri(views[0]))
        assertTrue(labels[2].text.startsWith("Screen 3: add a line"))
        assertEquals("+  Add a channel", labels[1].text.toString())

        // Screen 3 has no line, so a toast appears instead of a channel picker.
        frames[2].performClick(); d.settle(300)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Screen 3 needs its own line"))
        assertNull("no channel picker without a line", d.dialog())

        frames[1].performClick(); d.settle(500)
        // The first pick is the list of channels where multi-view started, and the second picks
        // Sport One from it. It plays on screen 2's "soon" line.
        d.pick(0).pick(2)                                        // channels where you started: Sport One
        assertEquals(url(3, "soon"), uri(views[1]))
        // Sound stays on screen 1 until focus moves.
        assertEquals(1f, volume(0)); assertEquals(0f, volume(1))
        frames[1].requestFocus(); d.settle(100)
        assertEquals("sound follows focus", 0f, volume(0)); assertEquals(1f, volume(1))

        frames[1].performClick(); d.settle(300)
        // Item 1 is change channel. Then 0 picks the same list, and 4 picks Cartoon Corner,
        // channel 5.
        d.pick(1).pick(0).pick(4)                                // change channel: Cartoon Corner
        assertEquals(url(5, "soon"), uri(views[1]))
        frames[1].performClick(); d.settle(300)
        d.pick(2)                                                // remove from multi-view
        // Removing a screen clears its player and puts the add label back.
        assertNull(views[1].player)
        assertEquals("+  Add a channel", labels[1].text.toString())

        press(KeyEvent.KEYCODE_BACK)
        assertTrue(d.top !is MultiViewActivity)
    }

    @Test
    fun numberEntryRules() {
        // A plain Activity is enough to host NumberEntry.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val got = ArrayList<Int>()
        val entry = NumberEntry(act) { got += it }
        // Each digit is sent as a down and then an up, and both must be consumed.
        fun type(vararg codes: Int) = codes.forEach {
            assertTrue(entry.handle(KeyEvent(KeyEvent.ACTION_DOWN, it)))
            assertTrue(entry.handle(KeyEvent(KeyEvent.ACTION_UP, it)))
        }
        // Advances 1.6 s of looper time, so a pending commit runs.
        fun wait() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val k = KeyEvent.KEYCODE_0
        // Four digits followed by a pause commit 1234.
        type(k + 1, k + 2, k + 3, k + 4); wait()
        assertEquals(listOf(1234), got)
        // After this run only 5 is added: the fifth digit replaces the four before it.
        type(k + 1, k + 2, k + 3, k + 4, k + 5); wait()
        assertEquals("a fifth digit starts a fresh number", listOf(1234, 5), got)
        // Leading zeros are dropped, and the numpad 0 counts as a digit, so 0, 0, 7, 0 gives 70.
        type(k, k, k + 7, KeyEvent.KEYCODE_NUMPAD_0); wait()
        assertEquals(listOf(1234, 5, 70), got)
        // 00 commits nothing at all.
        type(k, k); wait()
        assertEquals("zero is not a channel", 3, got.size)
        type(KeyEvent.KEYCODE_NUMPAD_4)
        assertTrue(entry.handle(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        assertEquals("OK commits at once", 4, got.last())
        wait()
        assertEquals("and the timer does not commit again", 4, got.size)
        // OK with no digits pending is not consumed.
        assertFalse(entry.handle(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
    }

    /** Clicks the clickable view holding [text] in the dialog on screen. */
    private fun clickText(text: String) {
        // Searches depth first for a shown TextView whose trimmed text equals [text], returning
        // the first one found.
        fun find(v: View): View? {
            if (v is TextView && v.isShown && v.text.toString().trim() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        var v = find(d.dialog()!!.window!!.decorView) ?: error("no $text in ${d.texts()}")
        // Climbs to the nearest clickable ancestor, since a label inside a row may not take clicks
        // itself.
        while (!v.isClickable) v = v.parent as View
        v.performClick(); d.settle(300)
    }

    companion object {
        // before the app is created: its start reads the config URL
        @BeforeClass @JvmStatic fun standIn() { StandIn.base }
        /**
         * These are the programme titles channel 1 can show, whichever one the clock lands on.
         */
        val NEWS = listOf("Morning Headlines", "Business Today", "World Desk", "Weather Watch", "Local Matters")
    }
}
