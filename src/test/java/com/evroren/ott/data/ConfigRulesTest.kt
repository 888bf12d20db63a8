/*
 * Unit tests of the parsing and error rules that the start and sign-in rely on, calling
 * normalizeServer, RemoteConfig.parse, M3uParser.parse and Http.get directly with no screens
 * involved. Only the Http test needs a live address (StandIn.base) and a closed port.
 */
package com.evroren.ott.data

import com.evroren.ott.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket

/** The rules the start and sign-in rest on: server addresses, the remote config, M3U playlists, Http errors. */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {

    @Test
    fun normalizeServerAddsTheSchemeAndDropsSlashesAndTheEndpoint() {
        // Surrounding spaces are trimmed, http is added when no scheme is given, trailing slashes
        // are removed and a trailing player_api.php is dropped, while an existing https and path
        // are kept.
        assertEquals("http://tv.example:8080", normalizeServer("  tv.example:8080/ "))
        assertEquals("http://tv.example", normalizeServer("http://tv.example/player_api.php/"))
        assertEquals("https://tv.example/sub", normalizeServer("https://tv.example/sub//"))
    }

    @Test
    fun remoteConfigFallsBackToDefaultsAndClamps() {
        val d = RemoteConfig.parse("{}")
        // An empty object yields exactly the default AppConfig.
        assertEquals(AppConfig(), d)
        val c = RemoteConfig.parse("""{"app_name":"  ","accent_color":"blue-ish","servers":[" ",""],
            "adult_keywords":[],"allow_playlist_login":false,"expiry_warn_days":90,
            "logo_url":"http://cdn/logo.png?s=1","updated_at":"r-7","update_url":" ","announcement":null}""")
        // A blank app_name falls back to the default name, and an unparsable accent_color falls
        // back to DEFAULT_ACCENT.
        assertEquals("Crush OTT", c.appName)
        assertEquals(DEFAULT_ACCENT, c.accentColor)
        assertEquals(emptyList<String>(), c.servers)
        assertEquals(emptyList<String>(), c.adultKeywords)
        assertFalse(c.allowPlaylistLogin)
        // expiry_warn_days is clamped to 0..60: 90 becomes 60 and -3 becomes 0.
        assertEquals(60, c.expiryWarnDays)
        assertEquals("http://cdn/logo.png?s=1&v=r7", c.logoUrl)
        // A blank update_url becomes null, and a JSON null announcement becomes "".
        assertNull(c.updateUrl)
        assertEquals("", c.announcement)
        assertEquals(0, RemoteConfig.parse("""{"expiry_warn_days":-3,"accent_color":""}""").expiryWarnDays)
        // A six-digit colour is read as opaque, 0xFF102030.
        assertEquals(0xFF102030.toInt(), RemoteConfig.parse("""{"accent_color":"#102030"}""").accentColor)
        assertEquals("http://cdn/l.png", RemoteConfig.parse("""{"logo_url":"http://cdn/l.png"}""").logoUrl)
        // Server entries are trimmed, and blank ones are dropped.
        assertEquals(listOf("a", "b"), RemoteConfig.parse("""{"servers":[" a ","","b"]}""").servers)
        // Input that is not JSON throws JSONException instead of falling back to defaults.
        try { RemoteConfig.parse("<html>"); fail() } catch (e: org.json.JSONException) { }
    }

    @Test
    fun m3uParserReadsTheAttributesNamesGroupsAndSections() {
        val p = M3uParser.parse("""
            #EXTM3U url-tvg="http://g/a.xml, http://g/b.xml"
            #EXTINF:-1 TVG-ID="News.1" tvg-name="News HD" tvg-logo="http://l/n.png" tvg-chno="7" group-title="News",News One
            #EXTVLCOPT:http-user-agent=x
            http://h/live/u/p/1.ts
            #EXTINF:-1 tvg-name="Film, The" group-title="",
            http://h/movie/u/p/2.mkv
            #EXTINF:-1 tvg-chno="x",Show S01E01
            http://h/series/u/p/3.mp4

            http://h/other/4.ts
        """.trimIndent().reader().buffered())
        // From a comma-separated url-tvg, only the first address is kept.
        assertEquals("http://g/a.xml", p.epgUrl)
        val (news, film, show, bare) = p.entries
        // The upper-case TVG-ID is still read, the "7" becomes num 7, and the /live/ path gives
        // LIVE.
        assertEquals(M3uEntry("News One", "http://l/n.png", "News", "http://h/live/u/p/1.ts", Section.LIVE, 7, "News.1"), news)
        // When the name after the comma is empty, tvg-name is used, and a comma inside quotes does
        // not split it. An empty group becomes "Uncategorized", and /movie/ gives MOVIES.
        assertEquals(M3uEntry("Film, The", null, "Uncategorized", "http://h/movie/u/p/2.mkv", Section.MOVIES), film)
        assertEquals(Section.SERIES, show.section)
        assertEquals("Show S01E01", show.name)
        // A chno that is not numeric, such as "x", gives 0.
        assertEquals(0, show.num)
        // A URL line with no #EXTINF before it still becomes an entry, named after its last path
        // segment.
        assertEquals(M3uEntry("4.ts", null, "Uncategorized", "http://h/other/4.ts", Section.LIVE), bare)
        assertEquals("http://g/x.xml", M3uParser.parse("#EXTM3U x-tvg-url=\"http://g/x.xml\"".reader().buffered()).epgUrl)
        // x-tvg-url is accepted as an alternative, and an empty url-tvg gives a null epgUrl.
        assertNull(M3uParser.parse("#EXTM3U url-tvg=\"\"\nhttp://h/1.ts".reader().buffered()).epgUrl)
    }

    @Test
    fun httpNamesTheHostForErrorAnswersAndUnreachableServers() = runBlocking {
        // Returns the IOException's message, and fails the test if the call succeeds.
        suspend fun error(url: String) = try { Http.get(url); fail("no error for $url"); "" } catch (e: IOException) { e.message!! }
        val panel = StandIn.base
        assertEquals("127.0.0.1 answered with error 401 (Unauthorized)", error("$panel/get.php?username=demo&password=secret"))
        assertEquals("127.0.0.1 answered with error 404 (Not Found)", error("$panel/nothing/here"))
        // The socket is opened and closed at once, so connecting to this port is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val refused = error("http://127.0.0.1:$closed/player_api.php?username=demo&password=secret")
        assertTrue(refused, refused.startsWith("Couldn't reach 127.0.0.1: "))
        // The message names the host but not the password from the query.
        assertFalse(refused.contains("secret"))
        // Unlike normalizeServer, Http.get does not add a scheme, so an address without one is
        // rejected.
        assertEquals("That address isn't valid", error("tv.example/player_api.php"))
        assertTrue(Http.get("$panel/player_api.php?username=demo&password=demo").contains("\"auth\":1"))
    }
}
