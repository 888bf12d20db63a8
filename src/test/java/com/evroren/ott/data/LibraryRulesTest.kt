/*
 * Exercises library rules that live in per-profile SharedPreferences on the Robolectric
 * application: episode title cleanup, the parental PIN, resume positions and watched marks, the
 * show-progress cap, and profile deletion. State carries between calls through those preferences
 * and through singletons such as Parental.unlockedThisSession and Profiles.kidsNow. The profile
 * test ends by switching back to profile 0.
 */
package com.evroren.ott.data

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the library screens: episode titles, the parental PIN, resume and watched marks, profiles. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val live = MediaItem("1", "Evening News", null, "/live/1.ts", Section.LIVE, "1")
    private val movie = MediaItem("101", "Iron Harbor", null, "/movie/101.mp4", Section.MOVIES, "10")
    private val show = MediaItem("201", "Harbour Lights", null, null, Section.SERIES, "20", isSeries = true)

    @Test
    fun episodeTitleDropsMarkerAndShowName() {
        // The show's name, the S01E02 marker and the dash separator all go.
        assertEquals("Storm Warning", episodeTitle("Harbour Lights S01E02 - Storm Warning", "Harbour Lights", 2))
        // A lowercase s2.e2 marker with a pipe separator is stripped too.
        assertEquals("Fog Bank", episodeTitle("s2.e2 | Fog Bank", "Harbour Lights", 2))
        assertEquals("The Keeper", episodeTitle("Harbour Lights: The Keeper", "Harbour Lights", 3))
        assertEquals("The Keeper", episodeTitle("  The Keeper ", "Harbour Lights", 3))
        // nothing left, or only the show's name: the number stands in
        assertEquals("Episode 3", episodeTitle("S01E03", "Harbour Lights", 3))
        assertEquals("Episode 4", episodeTitle("Harbour Lights", "Harbour Lights", 4))
    }

    @Test
    fun parentalPinIsHashedChecksAndRelocks() {
        // With no PIN set, every check fails and adult content stays visible.
        assertFalse(Parental.enabled(ctx))
        assertFalse(Parental.check(ctx, "1234"))
        assertFalse(Parental.hidesAdult(ctx))
        Parental.setPin(ctx, "1234")
        // The value stored under "pin" in the "parental" preferences must differ from the typed
        // PIN.
        assertNotEquals("1234", ctx.getSharedPreferences("parental", 0).getString("pin", null))
        assertTrue(Parental.check(ctx, "1234"))
        assertFalse(Parental.check(ctx, "4321"))
        assertTrue(Parental.hidesAdult(ctx))
        // The session flag lifts the hiding without touching the stored PIN.
        Parental.unlockedThisSession = true
        assertFalse(Parental.hidesAdult(ctx))
        // a new PIN locks adult content again
        Parental.setPin(ctx, "5678")
        assertTrue(Parental.hidesAdult(ctx))
        assertFalse(Parental.check(ctx, "1234"))
        Parental.disable(ctx)
        assertFalse(Parental.check(ctx, "5678"))
        assertFalse(Parental.hidesAdult(ctx))
    }

    @Test
    fun positionsKeepOnlyTheResumeWindowAndWatchedClearsIt() {
        val k = movie.key
        // 29,999 ms is under the 30 s minimum, so nothing is kept; 30,000 is kept.
        Positions.save(ctx, k, 29_999, 600_000)
        assertNull(Positions.get(ctx, k))
        Positions.save(ctx, k, 30_000, 600_000)
        assertEquals(30_000L, Positions.get(ctx, k))
        // 570,000 / 600,000 is exactly 0.95, which fraction returns.
        Positions.save(ctx, k, 570_000, 600_000)             // 95 % exactly is still resumable
        assertEquals(570_000L, Positions.get(ctx, k))
        assertEquals(0.95f, Positions.fraction(ctx, k)!!, 0.0001f)
        Positions.save(ctx, k, 570_001, 600_000)             // past 95 %: the old entry goes too
        assertNull(Positions.get(ctx, k))
        assertNull(Positions.fraction(ctx, k))
        // With a duration of 0, even 5,000,000 ms is kept and no fraction can be worked out.
        Positions.save(ctx, k, 5_000_000, 0)                 // no known duration: no end cut
        assertEquals(5_000_000L, Positions.get(ctx, k))
        assertNull(Positions.fraction(ctx, k))
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s. Under an hour, the hour part is left
        // out.
        assertEquals("1:02:05", Positions.format(3_725_000))
        assertEquals("2:05", Positions.format(125_000))

        assertFalse(Watched.isWatched(ctx, k))
        Watched.mark(ctx, k, true)
        assertTrue(Watched.isWatched(ctx, k))
        assertTrue(Watched.time(ctx, k) > 0)
        // Marking watched cleared the 5,000,000 ms position saved above.
        assertNull(Positions.get(ctx, k))
        Watched.mark(ctx, k, false)
        assertFalse(Watched.isWatched(ctx, k))
        // Unmarking zeroes the watched time and does not bring the position back.
        assertEquals(0L, Watched.time(ctx, k))
        assertNull(Positions.get(ctx, k))
    }

    @Test
    fun showProgressOverTheCapKeepsTheUpdateOfItsOldestSeries() {
        // 41 series, each updated 2 ms after the previous one, so s0 has the oldest update.
        val shows = (0..40).map { show.copy(id = "s$it") }
        shows.forEach { ShowProgress.update(ctx, it, nextUp = false, episode = "S1 E1"); Thread.sleep(2) }
        ShowProgress.update(ctx, shows[0], nextUp = false, episode = "S1 E5")
        assertEquals("S1 E5", ShowProgress.all(ctx).first { it.series.id == "s0" }.episode)
    }

    @Test
    fun deletingAProfileWipesAllItsDataBeforeTheIdIsReused() {
        // The first added profile gets id 1, after Main's 0. Its kids flag sets kidsNow once
        // switched to.
        val kids = Profiles.add(ctx, "Junior", true)
        assertEquals(1, kids.id)
        Profiles.switchTo(ctx, kids.id)
        assertTrue(Profiles.kidsNow)
        Library.toggleFavourite(ctx, movie)
        Library.addRecent(ctx, live)                          // notes the channel's stats too
        Positions.save(ctx, movie.key, 60_000, 600_000)
        Watched.mark(ctx, "SERIES:false:20111", true)
        ShowProgress.update(ctx, show, nextUp = true, episode = "S1 E2")
        // The forced check runs against a local address; the next lines only need the profile-1
        // meta preferences to be non-empty.
        runBlocking { ShowProgress.checkForNew(ctx, XtreamSource("http://127.0.0.1:9", "u", "p"), force = true) }
        // The first value of the pair counts the one recent add of the live channel.
        assertEquals(1, ChannelStats.get(ctx, live.key).first)
        assertTrue(ctx.getSharedPreferences("show_progress_meta_p1", 0).all.isNotEmpty())

        // Main can't be removed; removing the profile in use falls back to Main
        Profiles.delete(ctx, 0)
        assertEquals(listOf(0, 1), Profiles.all(ctx).map { it.id })
        Profiles.delete(ctx, kids.id)
        assertEquals(0, Profiles.current(ctx).id)
        assertFalse(Profiles.kidsNow)
        assertEquals(listOf("Main"), Profiles.all(ctx).map { it.name })

        // Guest reuses id 1. Every check below therefore reads the same _p1 files Junior wrote,
        // and each one must now be empty.
        val next = Profiles.add(ctx, "Guest", false)
        assertEquals(kids.id, next.id)
        Profiles.switchTo(ctx, next.id)
        assertFalse(Library.isFavourite(ctx, movie))
        assertTrue(Library.recents(ctx).isEmpty())
        assertNull(Positions.get(ctx, movie.key))
        assertFalse(Watched.isWatched(ctx, "SERIES:false:20111"))
        assertTrue(ShowProgress.all(ctx).isEmpty())
        assertEquals(0 to 0L, ChannelStats.get(ctx, live.key))
        for (f in listOf("library", "positions", "watched", "show_progress", "show_progress_meta", "channel_stats"))
            assertTrue(f, ctx.getSharedPreferences("${f}_p1", 0).all.isEmpty())
        // Returns to Main so that profile 1 does not stay current.
        Profiles.switchTo(ctx, 0)
    }
}
