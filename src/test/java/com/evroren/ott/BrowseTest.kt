/*
 * Drives the TV browse, search and On now screens with a signed-in Driver, checking what lists,
 * cards and panels show and where clicks lead. Small Driver extensions read list rows, card fields
 * and search results. Others answer the sort and PIN dialogs and then settle for 300 ms. The PIN,
 * favourites, recents and the live sort choice are written to the app's stores before signIn, so
 * the first screen already reads them. Loading is asynchronous, so results are polled with until;
 * exact lists are compared wherever the order matters.
 */
package com.evroren.ott

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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

/** Jobs 10-12: browsing movies and series, search, On now. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class BrowseTest {
    /**
     * Touches StandIn.base once before any test in the class runs, ahead of the application
     * created for the first test.
     */
    companion object { @BeforeClass @JvmStatic fun standIn() { StandIn.base } }

    /**
     * A getter rather than a stored value, since Robolectric gives each test its own application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Live channel number 1 with guide id news.one; used only to seed favourites.
     */
    private val news = MediaItem("1", "Evening News", null, "/live/1.ts", Section.LIVE, "1", num = 1, epgId = "news.one")
    /**
     * Movie 101 in category 10; copies with another id are used to ask about other movies.
     */
    private val iron = MediaItem("101", "Iron Harbor", null, "/movie/101.mp4", Section.MOVIES, "10")

    private fun Driver.rv(id: String) = view(id) as RecyclerView
    /** Every text in list [id], in screen order. */
    private fun Driver.lines(id: String) = texts(rv(id))
    /** The names on the grid's cards, and their subtitles. */
    private fun Driver.names(field: String = "tvName") = rv("rvContent").let { g ->
        (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(id(field)) }.filter { it.isShown }.map { it.text.toString() } }
    /** Search results, one line per row. */
    private fun Driver.results() = (0 until rv("rvResults").adapter!!.itemCount).map { pos ->
        row("rvResults", pos).let { v -> (v as? TextView)?.text?.toString() ?: v.findViewById<TextView>(id("tvTitle")).text.toString() }
    }
    /**
     * Clicks entry i of the open dialog's list, such as a sort option.
     */
    private fun Driver.choose(i: Int) = apply {
        val l = dialog()!!.window!!.decorView.find(ListView::class.java)!!
        l.performItemClick(l.getChildAt(i), i, 0)
    }.settle(300)
    /**
     * Types the PIN into the open dialog and confirms with its positive button.
     */
    private fun Driver.pin(pin: String) = apply {
        dialog()!!.window!!.decorView.find(EditText::class.java)!!.setText(pin)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }.settle(300)
    /**
     * The mode extra picks what is browsed: MOVIES, LIVE, FAVS or RECENTS in these tests.
     */
    private fun browse(d: Driver, mode: String) = d.launch(BrowseActivity::class.java, Intent().putExtra("mode", mode))

    @Test
    fun moviesBrowseByCategoryWithInfoSortAndFavourites() {
        val d = Driver().signIn()
        // The grid fills asynchronously, so the test polls until all four movie cards are laid
        // out.
        browse(d, "MOVIES").until { d.names().size == 4 }
        // The fixed entries come first, then the panel's movie categories.
        assertEquals(listOf("Favourites", "Recently watched", "All movies", "Recently added", "Action", "Drama"), d.lines("rvCategories"))
        assertEquals("All movies", d.text("tvTitle"))
        assertEquals(listOf("Iron Harbor", "Night Convoy", "The Long Road", "Paper Gardens"), d.names())
        // Ratings come from the same cards, in the same order as the names.
        assertEquals(listOf("6.8", "7.1", "7.6", "7.9"), d.names("tvRating"))

        // the info panel follows the focused card
        d.row("rvContent", 2).requestFocus()
        // The panel updates asynchronously after the focus change, so the plot is polled. 3 / 4 is
        // the focused index 2, counted from one, over four cards.
        d.until { d.text("tvInfoPlot") == "A father and son drive across the country." }
        assertEquals("The Long Road", d.text("tvInfoTitle"))
        assertEquals("3 / 4", d.text("tvCount"))
        assertTrue(d.text("tvInfoMeta"), d.text("tvInfoMeta").contains("2h 1m  •  Drama"))
        assertEquals("Ben Carr, Ida Lund", d.text("tvInfoCast"))
        assertEquals("Ruth Moss", d.text("tvInfoDirector"))

        // Z – A; Recently added keeps its own order (newest first)
        assertTrue(d.view("btnHeaderSort").performClick())
        // Entry 3 of the sort dialog yields the reversed alphabetical order asserted next.
        d.settle(300).choose(3).until { d.names().first() == "The Long Road" }
        assertEquals(listOf("The Long Road", "Paper Gardens", "Night Convoy", "Iron Harbor"), d.names())
        d.row("rvCategories", 3).performClick()
        d.until { d.names() == listOf("Paper Gardens", "Night Convoy", "Iron Harbor", "The Long Road") }
        // Row 4 is Action, whose two movies follow the Z–A order.
        d.row("rvCategories", 4).performClick()
        d.until { d.names() == listOf("Night Convoy", "Iron Harbor") }

        // hold OK: a favourite, listed under Favourites; again: gone from it
        d.row("rvContent", 0).performLongClick()
        // The held card is Night Convoy, so Library is asked about a copy of iron with id 102.
        assertTrue(Library.isFavourite(ctx, iron.copy(id = "102")))
        d.row("rvCategories", 0).performClick()
        d.until { d.text("tvTitle") == "Favourites" && d.names().firstOrNull() == "Night Convoy" }
        d.row("rvContent", 0).performLongClick()
        // Removing the only favourite empties the category, and the status line takes its place.
        d.until { d.text("tvStatus").startsWith("No favourites here yet") }
        assertFalse(Library.isFavourite(ctx, iron.copy(id = "102")))
        d.row("rvCategories", 4).performClick()
        d.until { d.names() == listOf("Night Convoy", "Iron Harbor") }
        d.row("rvContent", 0).performClick(); d.settle(300)
        assertTrue(d.top is MovieActivity)
    }

    @Test
    fun lockedCategoryNeedsThePinAndFavouritesFilterBySection() {
        // Seeded before signIn so the first screen already has the PIN, both favourites and one
        // recent.
        Parental.setPin(ctx, "1234")
        Library.toggleFavourite(ctx, news)
        Library.toggleFavourite(ctx, iron)
        Library.addRecent(ctx, iron)
        val d = Driver().signIn()
        // LIVE lists seven categories; the last one is locked and is labelled so.
        browse(d, "LIVE").until { d.lines("rvCategories").size == 7 }
        assertEquals("Adult 18+ (locked)", d.lines("rvCategories").last())
        d.row("rvCategories", 6).performClick(); d.settle(300)
        assertTrue(d.shows("Enter parental PIN"))
        // A wrong PIN keeps the category closed, so its channel never appears.
        d.pin("0000")
        assertFalse(d.shows("Late Lounge"))
        d.row("rvCategories", 6).performClick(); d.settle(300)
        // With the right PIN the channel shows and the row loses its locked label.
        d.pin("1234").until { d.names() == listOf("Late Lounge") }
        assertEquals("Adult 18+", d.lines("rvCategories").last())

        // Favourites mix sections. Iron, added second, is expected first, and tvSub shows each
        // item's section.
        browse(d, "FAVS").until { d.names().size == 2 }
        assertEquals(listOf("All", "Live TV", "Movies", "Series"), d.lines("rvCategories"))
        assertEquals(listOf("Iron Harbor", "Evening News"), d.names())
        assertEquals(listOf("Movies", "Live TV"), d.names("tvSub"))
        // Rows 2 and 3 filter to Movies and Series; Series holds none, so the empty-state text
        // appears.
        d.row("rvCategories", 2).performClick()
        d.until { d.names() == listOf("Iron Harbor") }
        d.row("rvCategories", 3).performClick()
        d.until { d.names().isEmpty() && d.text("tvStatus").startsWith("No favourites yet") }

        // Recents mode shows the one item added with addRecent, with its section as subtitle.
        browse(d, "RECENTS").until { d.names() == listOf("Iron Harbor") && d.names("tvSub") == listOf("Movies") }
        assertEquals("Recently watched", d.text("headerTitle"))
    }

    @Test
    fun searchGroupsMatchesInCategoryOrderAndOpensThem() {
        // channels sorted A–Z put the Kids channels first; the groups still follow the category order
        ctx.getSharedPreferences("sorting", 0).edit().putString("live", "AZ").apply()
        val d = Driver().signIn()
        d.launch(SearchActivity::class.java)
        // Each group starts with a Section · Category header, and live rows carry the channel
        // number.
        d.type("etSearch", "on").until { d.results().size == 10 }
        assertEquals(listOf("Live TV · Sports", "3  Sport One", "Live TV · Kids", "5  Cartoon Corner", "6  Little Ones",
            "Movies · Action", "Iron Harbor", "Night Convoy", "Movies · Drama", "The Long Road"), d.results())
        d.type("etSearch", "zzz").until { d.results() == listOf("No matches for “zzz”") }
        // settle(100) stays inside the typing delay, so the adapter still holds the earlier
        // no-matches row.
        d.type("etSearch", "harbo").settle(100)
        assertEquals(1, d.rv("rvResults").adapter!!.itemCount)     // the search waits 300 ms for typing to settle
        d.until { d.results().size == 4 }
        assertEquals(listOf("Movies · Action", "Iron Harbor", "Series · Drama Series", "Harbour Lights"), d.results())
        // Row 1 is Iron Harbor, just below its header; a click opens the movie page.
        d.row("rvResults", 1).performClick(); d.settle(300)
        assertTrue(d.top is MovieActivity)
        assertEquals("Iron Harbor", d.text("tvTitle"))

        // live search covers the guide: upcoming programmes, and past ones still in a channel's archive
        d.launch(SearchActivity::class.java, Intent().putExtra("section", "LIVE"))
        d.type("etSearch", "Headlines").until { d.rv("rvResults").adapter!!.itemCount > 2 }
        val a = d.rv("rvResults").adapter!!
        // View type 0 marks header rows, which gives the positions of the Upcoming and Catch up
        // groups.
        val heads = (0 until a.itemCount).filter { a.getItemViewType(it) == 0 }
        assertEquals(listOf("Upcoming · News", "Catch up · News"), heads.map { (d.row("rvResults", it) as TextView).text.toString() })
        val next = d.row("rvResults", 1).findViewById<TextView>(d.id("tvTitle")).text.toString()
        assertTrue(next, next.startsWith("Morning Headlines  ·  "))
        // Every row after the second header belongs to Catch up.
        val pastRows = (heads[1] + 1 until a.itemCount).map { d.row("rvResults", it).findViewById<TextView>(d.id("tvTitle")).text.toString() }
        assertTrue(pastRows.isNotEmpty() && pastRows.all { it == "Morning Headlines  ·  Evening News" })   // World Report keeps no archive
        // Playing a past programme starts the player in catch-up mode on a timeshift stream.
        d.row("rvResults", heads[1] + 1).performClick(); d.settle(300)
        assertTrue(d.top is PlayerActivity)
        assertEquals("CATCHUP", d.top.intent.getStringExtra("kind"))
        assertTrue(PlaybackQueue.current!!.streamUrl!!.contains("/timeshift/demo/demo/"))
    }

    @Test
    fun onNowListsNowAndNextAndPlaysTheChosenChannel() {
        val d = Driver().signIn()
        d.launch(OnNowActivity::class.java)
        // The screen's first RecyclerView, with one row per channel.
        val list = d.top.window.decorView.find(RecyclerView::class.java)!!
        fun line(pos: Int, id: String): String {
            return d.row(list, pos).findViewById<TextView>(d.id(id)).text.toString()
        }
        // All eight rows appear before the guide data, so the test polls until the next-programme
        // line fills.
        d.until { list.adapter!!.itemCount == 8 && line(0, "tvNext").isNotEmpty() }
        assertTrue(d.shows("On now"))
        assertEquals("1  Evening News", line(0, "tvChannel"))
        // The current programme depends on the clock, so any of the channel's guide titles is
        // accepted.
        assertTrue(line(0, "tvNow") in listOf("Morning Headlines", "Business Today", "World Desk", "Weather Watch", "Local Matters"))
        assertTrue(line(0, "tvNext").startsWith("Next  "))
        assertTrue(line(0, "tvDetail").endsWith("%"))
        d.until { line(5, "tvChannel") == "6  Little Ones" }
        assertEquals("", line(5, "tvNow"))                         // no guide for this channel
        line(2, "tvChannel")
        // Row 2 is Sport One, channel 3, whose live URL is checked below.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick(); d.settle(300)
        assertTrue(d.top is PlayerActivity)
        assertEquals("Sport One", PlaybackQueue.current!!.name)
        assertTrue(PlaybackQueue.current!!.streamUrl!!.startsWith(StandIn.base + "/live/demo/demo/3."))
    }
}
