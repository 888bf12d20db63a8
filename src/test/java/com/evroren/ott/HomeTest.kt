/*
 * Tests the classic home, the modern home and profile handling by driving the app through Driver.
 * The companion starts this class's own panel through StandIn.ownConfig before the app reads its
 * config. Each test then rewrites that panel's config.json through config(...) before signing in,
 * so fields such as the popup and renew_url differ per test. Local history is seeded from the
 * sample MediaItems before sign-in, so the home rows have cards to show. The private Driver
 * extensions wrap common gestures: tapping a view, backing out, choosing a dialog list item and
 * pressing an AlertDialog button. Each of these settles 300 ms, so tests can chain them.
 */
package com.evroren.ott

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.data.*
import com.evroren.ott.ui.*
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Jobs 7-9: the classic home, the modern home, profiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class HomeTest {
    /**
     * This is the folder this class's panel serves. config(...) writes config.json into it.
     */
    companion object {
        lateinit var dir: File
        /**
         * Must run before the app first reads BuildConfig. Otherwise the app would keep the shared
         * panel's config URL.
         */
        @BeforeClass @JvmStatic fun standIn() { dir = StandIn.ownConfig() }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * These items are built by hand to seed recents, saved positions and show progress. Their ids
     * are what the home's cards and PlaybackQueue are checked against.
     */
    private val news = MediaItem("1", "Evening News", null, "/live/1.ts", Section.LIVE, "1", num = 1, epgId = "news.one")
    private val iron = MediaItem("101", "Iron Harbor", null, "/movie/101.mp4", Section.MOVIES, "10")
    private val harbour = MediaItem("201", "Harbour Lights", null, null, Section.SERIES, "20", isSeries = true)

    /**
     * Each call starts again from stubs/config.json. As a result, fields set by an earlier test do
     * not carry over unless they are passed again.
     */
    private fun config(vararg set: Pair<String, Any>) = StandIn.config(dir, *set)

    /**
     * The id doubles as the failure message when the view takes no click.
     */
    private fun Driver.tap(id: String) = apply { assertTrue(id, view(id).performClick()) }.settle(300)
    private fun Driver.esc() = apply {
        // onBackPressed returns Unit, so the elvis branch runs only when no dialog shows. In that
        // case a BACK key goes to the top activity, as action 0 (down) and then 1 (up).
        dialog()?.onBackPressed() ?: (0..1).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }.settle(300)
    private fun Driver.choose(i: Int) = apply {
        val l = dialog()!!.window!!.decorView.find(ListView::class.java)!!
        // Passes 0 as the item id, where Driver.pick asks the adapter for it.
        l.performItemClick(l.getChildAt(i), i, 0)
    }.settle(300)
    private fun Driver.button(which: Int) = apply { (dialog() as AlertDialog).getButton(which).performClick() }.settle(300)
    /**
     * Fills the first EditText in the dialog and does not settle. The button press that usually
     * follows does the settling.
     */
    private fun Driver.dialogType(text: String) = apply { dialog()!!.window!!.decorView.find(EditText::class.java)!!.setText(text) }
    private fun Driver.clickText(text: String) = apply {
        // Only an exact, fully shown text matches, so hidden copies of a label are skipped. The !!
        // fails the test when nothing matches.
        assertTrue(text, top.window.decorView.find(TextView::class.java) { it.text.toString() == text && it.isShown }!!.performClick())
    }.settle(300)
    /** The card view [pos] of home row [row] (child 1 of a row is its card list). */
    private fun Driver.card(row: Int, pos: Int) =
        row(((view("rows") as ViewGroup).getChildAt(row) as ViewGroup).getChildAt(1) as RecyclerView, pos)

    @Test
    fun classicHomeOpensScreensKeepsPostersAndAsksBeforeLeaving() {
        config()
        // Set before sign-in, so that sign-in lands on HomeActivity rather than the modern home.
        AppSettings.setHomeLayout(ctx, "classic")
        Library.addRecent(ctx, iron)
        Positions.save(ctx, iron.key, 600_000, 6_240_000)
        val d = Driver().signIn()
        assertTrue(d.top is HomeActivity)
        // The footer gains the expiry only once the account details have loaded.
        d.until { d.text("tvFooter").contains("Expires") }
        assertTrue(d.text("tvFooter").startsWith("Crush OTT"))
        assertEquals("Welcome! This is the stand-in panel.", d.text("tvAnnouncement"))

        // Each entry pairs a view id with the screen it must open. After each one, esc must bring
        // back HomeActivity.
        for ((id, screen) in listOf("navSearch" to SearchActivity::class.java, "tileMovies" to BrowseActivity::class.java,
                "navSeries" to BrowseActivity::class.java, "tileFavs" to BrowseActivity::class.java,
                "tileRecents" to BrowseActivity::class.java, "tileSettings" to SettingsActivity::class.java)) {
            d.tap(id)
            assertEquals(id, screen, d.top.javaClass)
            // Only the three browse tiles here carry a mode extra. The other entries skip this
            // check.
            mapOf("tileMovies" to "MOVIES", "navSeries" to "SERIES", "tileFavs" to "FAVS")[id]?.let { assertEquals(it, d.top.intent.getStringExtra("mode")) }
            if (id == "tileRecents") d.until { d.shows("Iron Harbor") }
            d.esc()
            assertTrue(id, d.top is HomeActivity)
        }
        d.clickText("On now")
        assertTrue(d.top is OnNowActivity)
        d.esc()

        // A movie stopped part way: the strip opens on Continue watching
        val posters = d.view("rvPosters") as RecyclerView
        // There is one poster, since iron is the only recent item with a saved position.
        d.until { posters.adapter!!.itemCount == 1 }
        val poster = { posters.findViewHolderForAdapterPosition(0)!!.itemView }
        assertEquals("Iron Harbor", poster().contentDescription)
        // A long press toggles the favourite. The first press adds it and shows the ivFav badge,
        // and the second removes it.
        poster().performLongClick(); d.settle(300)
        assertTrue(Library.isFavourite(ctx, iron))
        assertEquals(View.VISIBLE, poster().findViewById<View>(d.id("ivFav")).visibility)
        poster().performLongClick(); d.settle(300)
        assertFalse(Library.isFavourite(ctx, iron))
        poster().performClick(); d.settle(300)
        assertTrue(d.top is MovieActivity)
        d.esc()

        // Back on the home screen asks before leaving. The negative button keeps the activity, and
        // the positive one finishes it.
        d.esc()
        assertTrue(d.shows("Leave Crush OTT?"))
        d.button(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(d.top.isFinishing)
        d.esc().button(AlertDialog.BUTTON_POSITIVE)
        // The stack is empty when the finished home was popped and nothing lay below it.
        assertTrue(d.stack.isEmpty() || d.top !is HomeActivity)
    }

    @Test
    fun modernHomeShowsRowsHeroExpiryAndPopup() {
        // These keys give the provider popup its title and message, and give the expiry dialog its
        // renew link.
        config("popup_title" to "Notice", "popup_message" to "Free films this weekend", "renew_url" to "https://renew.example/r")
        Library.addRecent(ctx, news)
        Library.addRecent(ctx, iron)
        // 6,240,000 − 600,000 = 5,640,000 ms, which is the "94 min left" the Continue watching row
        // must show.
        Positions.save(ctx, iron.key, 600_000, 6_240_000)
        // Marks the series as next up at S1 E2, which its card shows as "Next: S1 E2".
        ShowProgress.update(ctx, harbour, nextUp = true, episode = "S1 E2")
        // Signing in as "soon" brings the expiry reminder alongside the provider popup, making two
        // dialogs.
        val d = Driver().signIn("soon")
        assertTrue(d.top is ModernHomeActivity)
        // The two dialogs may come in either order, so the popup is found by its message rather
        // than by position.
        d.until { ShadowDialog.getShownDialogs().size >= 2 }
        // the provider popup, and the once-a-day expiry reminder
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Free films this weekend" })
        // Both dialogs are dismissed, so that later dialog() calls see only dialogs opened
        // afterwards.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        d.until { d.shows("Next up") }
        val texts = d.texts()
        for (t in listOf("Welcome! This is the stand-in panel.", "Live now  ·  Recently watched", "1  Evening News",
                "Continue watching", "94 min left", "Next up", "Harbour Lights", "Next: S1 E2"))
            assertTrue(t, t in texts)
        // the channel card learns what is on now from the guide
        val chan = d.card(0, 0)
        // The card first shows the channel's name. It changes to the programme title once the
        // guide has been read.
        d.until { chan.findViewById<TextView>(d.id("tvChShow")).text.toString() != "Evening News" }
        // with no card focused yet, the hero shows the first channel's programme too
        d.until { d.text("tvHeroTitle") == chan.findViewById<TextView>(d.id("tvChShow")).text.toString() }
        assertEquals("LIVE NOW  ·  EVENING NEWS", d.text("tvHeroTag"))
        assertTrue(d.text("tvHeroMeta").contains(" – "))
        // the hero follows the focused card and fills in its details
        assertTrue(d.card(1, 0).requestFocus())
        d.until { d.text("tvHeroPlot") == "A dock worker uncovers a smuggling ring." }
        assertEquals("CONTINUE WATCHING", d.text("tvHeroTag"))
        assertEquals("Iron Harbor", d.text("tvHeroTitle"))
        // The text after the row title is a counter, reading card 1 of 1.
        assertEquals("1 / 1", d.texts()[d.texts().indexOf("Continue watching") + 1])
        assertTrue(d.card(2, 0).requestFocus())
        d.until { d.text("tvHeroTag") == "NEXT UP" && d.text("tvHeroPlot") == "Life in a small fishing town." }

        // the expiry chip opens the renew message
        assertTrue(d.text("chipExpiry").endsWith("days left"))
        d.tap("chipExpiry")
        assertTrue(d.shows("Subscription ending soon"))
        assertTrue(d.shows("https://renew.example/r"))
        d.esc()

        // OK on the Continue card resumes the film where it stopped
        d.card(1, 0).performClick(); d.settle(300)
        d.choose(0)
        assertTrue(d.top is PlayerActivity)
        assertEquals(600_000L, d.top.intent.getLongExtra("start_ms", -1))
        assertEquals("101", PlaybackQueue.current?.id)
        d.esc()
        // This is the Series entry in the home's navigation, which opens browse in SERIES mode.
        d.clickText("Series")
        assertEquals("SERIES", d.top.intent.getStringExtra("mode"))
    }

    @Test
    fun profilesAreManagedAndAKidsProfileNeedsThePinToLeave() {
        config()
        val d = Driver().signIn()
        // The avatar opens "Who's watching?". Its list item 1 is Manage profiles.
        d.tap("btnAvatar")
        assertTrue(d.shows("Who's watching?"))
        d.choose(1)                                      // Manage profiles…
        assertTrue(d.shows("Profiles"))
        d.choose(1)                                      // + Add a profile
        // The neutral button creates the new profile as a Kids profile.
        d.dialogType("Junior").button(AlertDialog.BUTTON_NEUTRAL)   // Kids
        assertTrue(d.shows("Junior  (Kids)"))
        // The first choice opens Main's menu, and the second picks Rename in it.
        d.choose(0)                                      // Main → Rename
        d.choose(0)
        d.dialogType("Mum").button(AlertDialog.BUTTON_POSITIVE)
        d.choose(2)                                      // + Add a profile
        d.dialogType("Guest").button(AlertDialog.BUTTON_POSITIVE)
        // Renaming keeps Main's place, so the order stays as created.
        assertEquals(listOf("Mum", "Junior", "Guest"), Profiles.all(ctx).map { it.name })
        // Index 2 is Guest. In its menu, item 1 makes it a Kids profile and item 2 deletes it
        // after confirmation.
        d.choose(2); d.choose(1)                           // Guest → Make it a Kids profile
        assertTrue(Profiles.all(ctx)[2].kids)
        d.choose(2); d.choose(2)                           // Guest → Delete, confirmed
        assertTrue(d.shows("Delete Guest?"))
        d.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Mum", "Junior"), Profiles.all(ctx).map { it.name })
        d.esc()

        // "Who's watching?" comes once per start
        d.launch(ModernHomeActivity::class.java)
        // The picker comes up on the first launch after this. The second launch checks that it
        // does not come again.
        assertTrue(d.shows("Who's watching?"))
        d.choose(1)                                      // Junior
        d.until { d.text("btnAvatar") == "J" }
        // kidsNow is read straight after choosing and must already reflect Junior.
        assertTrue(Profiles.kidsNow)
        d.launch(ModernHomeActivity::class.java)
        // Another dialog may be showing, so only the picker's absence is asserted.
        assertTrue(d.dialog() == null || !d.shows("Who's watching?"))

        // leaving the kids profile asks for the PIN
        Parental.setPin(ctx, "1234")
        // From a kids profile, choosing item 0 (Mum) in the picker asks for the PIN first.
        d.tap("btnAvatar").choose(0)
        assertTrue(d.shows("Enter parental PIN to leave Junior"))
        // A wrong PIN leaves Junior as the current profile.
        d.dialogType("0000").button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Junior", Profiles.current(ctx).name)
        d.tap("btnAvatar").choose(0)
        d.dialogType("1234").button(AlertDialog.BUTTON_POSITIVE)
        // The avatar button shows the current profile's first letter.
        d.until { d.text("btnAvatar") == "M" }
        assertEquals("Mum", Profiles.current(ctx).name)
        assertFalse(Profiles.kidsNow)
    }
}
