/*
 * Opens the movie, series and episode pages for fixed panel items and checks their text, their
 * buttons and what each play path hands the player. Saved positions are written with
 * Positions.save before a page opens or a button is pressed. played() reads back the queue's
 * current stream, its index and the start_ms extra. esc() leaves the player with a BACK press and
 * release, so the next step runs on the page again.
 */
package com.evroren.ott

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.data.*
import com.evroren.ott.ui.*
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs 13-14: the movie page, the series page and the episode page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class DetailsTest {
    companion object { @BeforeClass @JvmStatic fun standIn() { StandIn.base } }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val iron = MediaItem("101", "Iron Harbor", null, "/movie/101.mp4", Section.MOVIES, "10")
    /**
     * A series has no stream of its own.
     */
    private val harbour = MediaItem("201", "Harbour Lights", null, null, Section.SERIES, "20", isSeries = true)
    /**
     * Builds the key under which the tests store and check an episode's watched flag and position.
     */
    private fun ep(id: String) = "SERIES:false:$id"

    private fun Driver.shown(id: String) = view(id).visibility == View.VISIBLE
    private fun Driver.tap(id: String) = apply { assertTrue(id, view(id).performClick()) }.settle(300)
    /**
     * Sends ACTION_DOWN (0) and then ACTION_UP (1) for BACK.
     */
    private fun Driver.esc() = apply {
        (0..1).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }.settle(300)
    /**
     * Depth-first: returns this view if it matches, or else the first match among its children.
     */
    private fun <T : View> View.find(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c) } }
    /**
     * Clicks the dialog's last entry, which is Choose from all apps in the movie test;
     * performItemClick accepts a null view.
     */
    private fun Driver.chooseLast() = apply {
        val l = dialog()!!.window!!.decorView.find(ListView::class.java)!!
        l.performItemClick(null, l.adapter.count - 1, 0)
    }.settle(300)
    /** What the player was given: the queue's current item, its index and the start position. */
    private fun Driver.played(): Triple<String?, Int, Long> {
        assertTrue(top.javaClass.simpleName, top is PlayerActivity)
        // -1 means the player was started without a start position.
        return Triple(PlaybackQueue.current?.streamUrl, PlaybackQueue.index, top.intent.getLongExtra("start_ms", -1))
    }
    /** Episode card [pos] of season row [season]. */
    private fun Driver.card(season: Int, pos: Int) =
        row(((view("seasonsContainer") as ViewGroup).getChildAt(season) as ViewGroup).getChildAt(1) as RecyclerView, pos)

    @Test
    fun moviePageShowsDetailsAndPlaysResumesRestartsOrHandsOver() {
        // 600 000 ms is 10:00, the resume point shown; 6 240 000 ms is 104 minutes, the 1h 44m in
        // the meta line.
        Positions.save(ctx, iron.key, 600_000, 6_240_000)
        val d = Driver().signIn()
        MovieActivity.open(d.top, iron)
        d.until { d.top is MovieActivity && d.text("tvPlot") == "A dock worker uncovers a smuggling ring." }
        assertEquals("Iron Harbor", d.text("tvTitle"))
        assertEquals("6.8", d.text("tvRating"))
        assertEquals("14 May 2019  •  1h 44m  •  Action", d.text("tvMeta"))
        assertTrue(d.text("tvCast").endsWith("Tom Hale, Mia Ford"))
        assertTrue(d.text("tvDirector").endsWith("Ann Reyes"))
        d.tap("btnTrailer")
        assertEquals("vnd.youtube:tr-iron-harbor", d.external.last().dataString)
        assertEquals("You stopped at 10:00", d.text("tvResume"))
        assertEquals("Resume", d.text("btnPlay"))
        val url = StandIn.base + "/movie/demo/demo/101.mp4"
        // Resume starts at the saved 10:00, with queue index 0.
        assertEquals(Triple(url, 0, 600_000L), d.tap("btnPlay").played())
        d.esc()
        // Saved again after each return from the player, so each play path starts from the same
        // 10:00.
        Positions.save(ctx, iron.key, 600_000, 6_240_000)
        // Restart ignores the saved position and starts at 0.
        assertEquals(Triple(url, 0, 0L), d.tap("btnRestart").played())
        d.esc()

        // another app: the chooser gets the stream, the title and the position
        Positions.save(ctx, iron.key, 600_000, 6_240_000)
        d.tap("btnExternal")
        assertTrue(d.shows("Choose from all apps…"))
        d.chooseLast()
        // The chooser wraps the intent for the other app, and that inner intent carries the
        // stream, the title and the position.
        val sent = d.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(url, sent.dataString)
        assertEquals("Iron Harbor", sent.getStringExtra("title"))
        assertEquals(600_000L, sent.getLongExtra("extra_position", -1))

        d.tap("btnFav")
        assertEquals("In Favourites", d.text("btnFav"))
        assertTrue(Library.isFavourite(ctx, iron))
        d.tap("btnFav")
        assertEquals("Add to Favourites", d.text("btnFav"))
    }

    @Test
    fun seriesAndEpisodePagesPlayContinueMarkAndStep() {
        val d = Driver().signIn()
        SeriesActivity.open(d.top, harbour)
        // With nothing watched or saved, Continue offers the first episode.
        d.until { d.top is SeriesActivity && d.text("btnContinue") == "Play S1 E1" }
        assertEquals("2021  •  2 seasons  •  Drama", d.text("tvMeta"))
        assertEquals("Life in a small fishing town.", d.text("tvPlot"))
        d.tap("btnTrailer")
        assertEquals("vnd.youtube:tr-harbour-lights", d.external.last().dataString)
        // Season 1 has three episodes and season 2 has two; 1 / 3 is the row's counter.
        for (t in listOf("Season 1", "1 / 3", "E1. Pilot", "E2. Storm Warning", "Season 2", "1 / 2", "E1. Return"))
            assertTrue(t, d.shows(t))

        // hold OK marks an episode watched; Continue moves on to the next one
        d.card(0, 0).performLongClick(); d.settle(300)
        assertTrue(Watched.isWatched(ctx, ep("20111")))
        assertEquals(View.VISIBLE, d.card(0, 0).findViewById<View>(d.id("tvCheck")).visibility)
        // Once E1 is marked watched, Continue moves to E2.
        assertEquals("Play S1 E2", d.text("btnContinue"))

        // any episode plays with the whole series as the queue
        d.card(0, 2).performClick(); d.settle(300)
        assertEquals(Triple(StandIn.base + "/series/demo/demo/20113.mp4", 2, 0L), d.played())
        // Five items: every episode of both seasons.
        assertEquals(5, PlaybackQueue.items.size)
        assertEquals("Harbour Lights", PlaybackQueue.series?.name)
        d.esc()

        // 600 000 of 2 700 000 ms (45 minutes) turns Continue into Resume for that episode.
        Positions.save(ctx, ep("20112"), 600_000, 2_700_000)
        SeriesActivity.open(d.top, harbour)
        // The new page opens on top of the old one, so the test waits for the new intent's id.
        d.until { d.top.intent.getStringExtra("id") == "201" && d.text("btnContinue") == "Resume S1 E2" }
        assertEquals(Triple(StandIn.base + "/series/demo/demo/20112.mp4", 1, 600_000L), d.tap("btnContinue").played())
        d.esc()
        d.tap("btnFav")
        assertTrue(Library.isFavourite(ctx, harbour))

        // MENU on a card opens its episode page
        Positions.save(ctx, ep("20112"), 600_000, 2_700_000)
        assertTrue(d.card(0, 1).requestFocus())
        // MENU is sent as a key-up event.
        d.top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)); d.settle(300)
        assertTrue(d.top is EpisodeActivity)
        assertEquals("S1 · E2   Storm Warning", d.text("tvTitle"))
        assertEquals("Season 1   |   Episode 2   |   45 min", d.text("tvMeta"))
        assertEquals("Season 1, episode 2 of Harbour Lights.", d.text("tvPlot"))
        assertEquals("You stopped at 10:00", d.text("tvResume"))
        assertEquals("Resume", d.text("btnPlay"))
        assertTrue(d.shown("btnPrev") && d.shown("btnNext") && d.shown("btnRestart"))
        d.tap("btnNext")
        assertEquals("S1 · E3   The Keeper", d.text("tvTitle"))
        assertEquals("Play", d.text("btnPlay"))
        // E3 has no saved position, and Restart is hidden.
        assertFalse(d.shown("btnRestart"))
        // Two steps from S1 E3 cross into season 2: first S2 E1, then S2 E2, the last episode.
        d.tap("btnNext").tap("btnNext")
        assertEquals("S2 · E2   Fog Bank", d.text("tvTitle"))
        assertFalse(d.shown("btnNext"))
        // S2 E2 is the fifth episode, so it has index 4 in the queue.
        assertEquals(Triple(StandIn.base + "/series/demo/demo/20122.mp4", 4, 0L), d.tap("btnPlay").played())
        d.esc()
        Positions.save(ctx, ep("20112"), 600_000, 2_700_000)
        // Three steps back: S2 E1, then S1 E3, then S1 E2.
        d.tap("btnPrev").tap("btnPrev").tap("btnPrev")
        assertEquals("S1 · E2   Storm Warning", d.text("tvTitle"))
        // Restart starts at 0 even though 10:00 is saved.
        assertEquals(Triple(StandIn.base + "/series/demo/demo/20112.mp4", 1, 0L), d.tap("btnRestart").played())
        d.esc()
        d.tap("btnPrev")
        // On the first episode Prev is hidden.
        assertFalse(d.shown("btnPrev"))
    }
}
