package com.evroren.ott.data

import com.evroren.ott.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/** The guide's rules: listing tidy-up, the guide store and its XMLTV import, reminder timing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class EpgRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val min = 60_000L
    private val hour = 60 * min
    private val day = 24 * hour

    @Test
    fun tidyListingsDropsMergesCutsAndCloses() {
        // Builds entries from minute offsets; for example, e("b", 33, 60) spans 1,980,000 to
        // 3,600,000 ms.
        fun e(t: String, s: Int, end: Int) = EpgEntry(t, s * min, end * min)
        // The input is out of start order, so the expected list also checks that the result comes
        // back sorted by start.
        val out = listOf(
            e("f", 160, 200), e("d", 62, 120), e("zero", 10, 10), e("a-short", 0, 20),
            e("c", 60, 90), e("a", 0, 30), e("b", 33, 60), e("e", 100, 150),
        ).tidyListings()
        // zero length dropped; same start keeps the longer; a 3-minute gap closes; c cut to
        // 2 minutes by d is dropped; d is cut where e starts; a 10-minute gap stays
        assertEquals(listOf(e("a", 0, 33), e("b", 33, 60), e("d", 62, 100), e("e", 100, 150), e("f", 160, 200)), out)
    }

    @Test
    fun storeQueriesSearchesAndKeepsTheOldGuideOnAnEmptyImport() = runBlocking<Unit> {
        val store = EpgStore.get(app)
        val now = System.currentTimeMillis()
        // replaceAll returns the number of rows written, here five.
        assertEquals(5, store.replaceAll { row ->
            row("news.one", now - 3 * hour, now - 2 * hour, "Old News", "")
            row("news.one", now - hour, now + hour, "Match Day Live", "d1")
            row("news.one", now + hour, now + 2 * hour, "50% Off Sale", "")
            row("sport.one", now + 2 * hour, now + 3 * hour, "500 Club", "")
            row("sport.one", now + 30 * hour, now + 31 * hour, "Match Of The Day", "")
        })
        // the key is looked up lowercased; ended programmes are left out; the limit holds
        assertEquals(listOf("Match Day Live", "50% Off Sale"), store.query("NEWS.ONE", now, 10).map { it.title })
        // With a limit of 1, only Match Day Live comes back, since it airs now, and its
        // description survives the query.
        assertEquals("d1", store.query("news.one", now, 1).single().description)
        // every word a prefix, punctuation ignored, newest first, only what airs in the window
        assertEquals(listOf("Match Of The Day", "Match Day Live"), store.search("match d!", now, now + 40 * hour, 10).map { it.title })
        // Match Of The Day starts 30 hours ahead, outside this two-hour window. Match Day Live
        // started an hour ago but ends inside it, so a programme counts if it still airs in the
        // window.
        assertEquals(listOf("Match Day Live"), store.search("MATCH", now, now + 2 * hour, 10).map { it.title })
        // no words: a LIKE scan where % is a plain character
        assertEquals(listOf("50% Off Sale"), store.search("%", now - 5 * hour, now + 40 * hour, 10).map { it.title })

        // An import that writes no rows throws, and the checks below show the previous rows
        // survive: two current news rows (Old News has ended), and 500 Club found at two hours
        // ahead.
        assertThrows(IOException::class.java) { store.replaceAll { } }
        assertEquals(2, store.query("news.one", now, 10).size)
        assertEquals(1, store.search("club", now, now + 5 * hour, 10).size)
        store.clear()
        assertTrue(store.isEmpty())
    }

    @Test
    fun xmltvImportKeepsListedChannelsWithinTheirWindow() = runBlocking<Unit> {
        val url = XtreamSource(StandIn.base, "demo", "demo").epgDownloadUrl()
        val now = System.currentTimeMillis()
        assertTrue(EpgDownloader.download(app, url, setOf("news.one", "sport.one"), 1, mapOf("news.one" to 3)) {} > 0)
        val store = EpgStore.get(app)
        assertTrue("not asked for", store.query("world.report", 0, 10).isEmpty())
        val news = store.query("news.one", 0, 1000)
        val sport = store.query("sport.one", 0, 1000)
        assertTrue("the archive depth is kept", news.first().start < now - 2 * day)
        assertTrue("others keep two hours back", sport.first().end > now - 2 * hour && sport.first().start < now)
        assertTrue("and one day ahead", (news + sport).all { it.start < now + day } && sport.last().end > now + day - 3 * hour)
    }

    @Test
    fun shortGuideReadsBase64AndPlainText() = runBlocking<Unit> {
        val now = System.currentTimeMillis() / 1000
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The title field is sent base64-encoded and the description in plain text; the asserts
        // below require the same text from both.
        srv.createContext("/") { x ->
            val b = """{"epg_listings":[{"title":"RXZlbmluZyBOZXdz","description":"Evening News",
                "start_timestamp":"$now","stop_timestamp":"${now + 3600}"}]}""".toByteArray()
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        srv.start()
        // The finally block stops the server even when the fetch or an assert fails.
        try {
            val e = XtreamSource("http://127.0.0.1:${srv.address.port}", "u", "p")
                .epg(MediaItem("1", "Evening News", null, null, Section.LIVE), 2).single()
            assertEquals("Evening News", e.title)          // base64, as some panels send it
            assertEquals("Evening News", e.description)    // plain text, as others do
        } finally { srv.stop(0) }
    }

    @Test
    fun remindersAreDueFromAMinuteBeforeToTenMinutesAfterTheStart() {
        val now = System.currentTimeMillis()
        val ch = MediaItem("1", "Evening News", null, "/live/1.ts", Section.LIVE)
        // Starts at +30 s, +2 min, -9 min and -11 min. Against a due window from a minute before
        // the start to ten minutes after, only +30 s and -9 min are due.
        for (at in listOf(30_000L, 2 * min, -9 * min, -11 * min))
            Reminders.add(app, Reminders.Reminder(ch, "t$at", now + at, now + at + 30 * min))
        // Same channel and start as the +30 s reminder. It replaces that one, so due still holds
        // two entries and the later one carries the new title.
        Reminders.add(app, Reminders.Reminder(ch, "again", now + 30_000, now + min))   // the same programme
        // Due reminders come earliest start first.
        assertEquals(listOf(now - 9 * min, now + 30_000), Reminders.due(app, now).map { it.start })
        assertEquals("again", Reminders.due(app, now).last().title)
        assertTrue("kept until pruned", Reminders.isSet(app, ch.key, now - 11 * min))
        // Pruning at now removes only the -11 min reminder. The +2 min one stays, though it is not
        // yet due.
        Reminders.prune(app, now)
        assertFalse(Reminders.isSet(app, ch.key, now - 11 * min))
        assertEquals(listOf(now - 9 * min, now + 30_000, now + 2 * min), Reminders.all(app).map { it.start })
    }
}
