package com.evroren.ott.data

import android.util.Base64
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Xtream Codes API (player_api.php).
 */
class XtreamSource(
    server: String,
    private val user: String,
    private val pass: String,
    private var format: String = "m3u8", // replaced with the account's allowed format on sign-in
    private val store: EpgStore? = null,
) : ContentSource {
    val base = normalizeServer(server)

    override val supportsCatchup = true
    override val supportsEpg = true
    override fun epgDownloadUrl() = "$base/xmltv.php?username=${enc(user)}&password=${enc(pass)}"

    /**
     * Only the password's hash goes into the key, and a password change yields a different key, so
     * older cache files are not reused.
     */
    private fun cacheKey(extra: String) = "${user}|${pass.hashCode()}|$extra"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun api(extra: String = "") =
        "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}" + if (extra.isEmpty()) "" else "&$extra"

    /** Validates the account and returns basic info. Throws AuthException on bad credentials. */
    suspend fun authenticate(): AccountInfo {
        val root = try {
            JSONObject(Http.get(api(), true))
        } catch (e: JSONException) {
            // A reply that isn't JSON means this is no Xtream panel
            throw java.io.IOException("That server didn't respond like an Xtream panel")
        }
        // A JSON reply without user_info is a malformed response, not a login failure, so it
        // raises IOException.
        val u = root.optJSONObject("user_info") ?: throw java.io.IOException("Unexpected server response")
        // auth must be exactly 1; a missing field reads as 0 and is rejected as bad credentials.
        if (u.optInt("auth", 0) != 1) throw AuthException("Wrong username or password")
        val status = u.str("status") ?: "Unknown"
        if (!status.equals("Active", ignoreCase = true))
            throw AuthException("Your account is $status. Contact support to renew.")

        val allowed = u.optJSONArray("allowed_output_formats")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()
        // An account that lists formats without m3u8 gets ts; an empty or missing list keeps m3u8.
        format = if (allowed.isNotEmpty() && "m3u8" !in allowed) "ts" else "m3u8"
        allowedFormats = allowed

        // Archive URLs are built with the server's own clock
        root.optJSONObject("server_info")?.let { si ->
            si.str("timezone")?.let { tz ->
                java.util.TimeZone.getAvailableIDs().firstOrNull { it == tz }
                    ?.let { serverTz = java.util.TimeZone.getTimeZone(it) }
            }
        }

        val rawExp = u.str("exp_date")
        val expiry = rawExp?.toLongOrNull()?.let {
            // exp_date is in seconds, hence the multiplication by 1000 here and in
            // expiresAt; a non-numeric value leaves both null.
            java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.US).format(java.util.Date(it * 1000))
        }
        return AccountInfo(user, status, expiry,
            maxConnections = u.str("max_connections"),
            outputFormat = format,
            expiresAt = rawExp?.toLongOrNull()?.times(1000))
    }

    private val allCache = HashMap<Section, List<MediaItem>>()
    private val catCache = HashMap<Section, List<Category>>()
    private val itemCache = HashMap<String, List<MediaItem>>()
    private var memLoadedAt = System.currentTimeMillis()

    private fun expireMemory() {
        // Past the max age all in-memory lists, including the category index, are dropped
        // together.
        if (System.currentTimeMillis() - memLoadedAt > ContentCache.maxAgeMs) clearMemory()
    }

    override fun clearMemory() {
        allCache.clear(); catCache.clear(); itemCache.clear(); byCat.clear()
        memLoadedAt = System.currentTimeMillis()
    }

    // Scope for refreshes nobody is waiting on; SupervisorJob so one failure can't cancel its siblings
    private val bgScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)
    /**
     * Synchronized because background refreshes remove entries from IO threads.
     */
    private val refreshing = java.util.Collections.synchronizedSet(HashSet<String>())

    private val allLock = kotlinx.coroutines.sync.Mutex()
    private var allowedFormats = emptyList<String>()
    private var serverTz: java.util.TimeZone = java.util.TimeZone.getDefault()

    // Only the fields we use
    private val fields = setOf(
        "stream_id", "series_id", "name", "stream_icon", "cover",
        "container_extension", "category_id", "added", "last_modified", "num", "epg_channel_id", "tv_archive",
        "tv_archive_duration", "rating"
    )

    private suspend fun readFile(f: java.io.File, fields: Set<String>) =
        withContext(Dispatchers.IO) { readJsonFile(f, fields) }

    /**
     * Every list endpoint goes through here: served from the on-disk cache when present,
     * downloaded otherwise.
     */
    private suspend fun list(extra: String, fields: Set<String>): List<Map<String, String>> {
        // No cache file available means no disk caching: the reply is streamed and parsed
        // directly.
        val f = ContentCache.fileFor(cacheKey(extra), ".bin")
            ?: return Http.stream(api(extra)) { JsonList.read(it, fields) }

        if (f.exists()) {
            val fresh = ContentCache.isFresh(f)
            // A stale file is still served unless waitForFresh is set; then it falls through to a
            // blocking download.
            if (fresh || !ContentCache.waitForFresh) {
                val rows = withContext(Dispatchers.IO) { readSlimRows(f, fields) }
                // Null rows mean the file could not be read, which also falls through to a
                // download.
                if (rows != null) {
                    if (!fresh) refreshLater(extra, fields, f)  // stale: use now, refresh in background
                    return rows
                }
            }
        }
        return try {
            download(extra, fields, f)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed download falls back to whatever is still on disk
            withContext(Dispatchers.IO) { readSlimRows(f, fields) } ?: throw e
        }
    }

    private suspend fun download(extra: String, fields: Set<String>, slim: java.io.File): List<Map<String, String>> {
        val raw = java.io.File(slim.path + ".raw")
        try {
            Http.download(api(extra), raw) {}
            // An empty result is returned but never passed to writeSlimRows, so this call does
            // not rewrite the slim file from an empty reply.
            return readFile(raw, fields).also { rows ->
                if (rows.isNotEmpty()) withContext(Dispatchers.IO) { writeSlimRows(slim, fields, rows) }
            }
        } finally {
            // The raw download is only needed for parsing
            raw.delete()
        }
    }

    /** Refresh a stale list in the background. De-duped: only one refresh per endpoint at a time. */
    private fun refreshLater(extra: String, fields: Set<String>, slim: java.io.File) {
        // Set.add returns false when this endpoint is already refreshing, so a second stale read
        // launches nothing.
        if (!refreshing.add(extra)) return
        bgScope.launch {
            try {
                download(extra, fields, slim)
                // clearMemory also resets memLoadedAt, so the in-memory lists restart their age
                // from this refresh.
                clearMemory() // next read reloads from the freshly written file
            } catch (_: Exception) {
                // Keep the stale-but-valid cache
            } finally {
                // Removed in finally so a failed refresh does not block later refreshes of the
                // same endpoint.
                refreshing.remove(extra)
            }
        }
    }

    override suspend fun categories(section: Section): List<Category> {
        expireMemory()
        catCache[section]?.let { return it }
        val action = when (section) {
            Section.LIVE -> "get_live_categories"
            Section.MOVIES -> "get_vod_categories"
            Section.SERIES -> "get_series_categories"
        }
        val rows = list("action=$action", setOf("category_id", "category_name"))
        // The adult flag comes from the remote config's check of the category name
        val result = rows.map { Category(it["category_id"].orEmpty(), it["category_name"] ?: "Untitled",
            RemoteConfig.isAdult(it["category_name"] ?: "Untitled")) }
        catCache[section] = result
        return result
    }

    private fun actionFor(section: Section) = when (section) {
        Section.LIVE -> "get_live_streams"
        Section.MOVIES -> "get_vod_streams"
        Section.SERIES -> "get_series"
    }

    private fun toItem(section: Section, m: Map<String, String>): MediaItem = when (section) {
        Section.LIVE -> {
            val id = m["stream_id"] ?: ""
            val name = m["name"] ?: "Channel"
            // The ".ts" extension is a placeholder that resolve swaps for the live format;
            // tv_archive "1" with a missing duration gives 1 day, and 30 is capped to 14.
            MediaItem(id, name, m["stream_icon"]?.takeIf { it.isNotBlank() },
                "/live/$id.ts",
                Section.LIVE, m["category_id"] ?: "", m["added"]?.toLongOrNull() ?: 0L, false,
                m["num"]?.toIntOrNull() ?: 0,
                epgId = m["epg_channel_id"]?.takeIf { it.isNotBlank() },
                archiveDays = if (m["tv_archive"] == "1") (m["tv_archive_duration"]?.toIntOrNull() ?: 0).coerceIn(1, 14) else 0)
        }
        Section.MOVIES -> {
            val id = m["stream_id"] ?: ""
            // A blank or missing container_extension plays as mp4.
            MediaItem(id, m["name"] ?: "Movie", m["stream_icon"]?.takeIf { it.isNotBlank() },
                "/movie/$id.${m["container_extension"]?.takeIf { it.isNotBlank() } ?: "mp4"}",
                Section.MOVIES, m["category_id"] ?: "", m["added"]?.toLongOrNull() ?: 0L,
                rating = m["rating"])
        }
        // Series rows carry no stream URL and sort on last_modified rather than added.
        Section.SERIES -> MediaItem(m["series_id"] ?: "", m["name"] ?: "Series",
            m["cover"]?.takeIf { it.isNotBlank() },
            null,
            Section.SERIES, m["category_id"] ?: "", m["last_modified"]?.toLongOrNull() ?: 0L, isSeries = true,
            rating = m["rating"])
    }

    override suspend fun items(section: Section, categoryId: String): List<MediaItem> {
        expireMemory()
        // Once a full list is in memory, category lists are cut from it; the grouping is built
        // once per section, and an unknown category gives an empty list.
        allCache[section]?.let { all ->
            val byCat = byCat.getOrPut(section) { all.groupBy { it.categoryId } }
            return byCat[categoryId] ?: emptyList()
        }
        // The key holds both section and category id, so the same id in two sections is cached
        // separately.
        val key = "${section.name}:$categoryId"
        itemCache[key]?.let { return it }
        val rows = list("action=${actionFor(section)}&category_id=${enc(categoryId)}", fields)
        return rows.map { toItem(section, it) }.also { itemCache[key] = it }
    }

    // Full lists indexed by category, built lazily on the first category click
    private val byCat = HashMap<Section, Map<String, List<MediaItem>>>()

    override suspend fun all(section: Section): List<MediaItem> =
    // Serialized so concurrent callers share one download and one parse
        allLock.withLock {
            // The cache is checked inside the lock, so a caller that waited gets the list the
            // first caller built instead of downloading again.
            allCache[section] ?: list("action=${actionFor(section)}", fields)
                .map { toItem(section, it) }
                .also { allCache[section] = it }
        }

    override suspend fun episodes(series: MediaItem): List<MediaItem> =
        seriesInfo(series).seasons.flatMap { season -> season.episodes.map { it.item } }

    override suspend fun movieInfo(movie: MediaItem): MovieInfo {
        val body = ContentCache.text(cacheKey("vod_info:${movie.id}")) {
            Http.get(api("action=get_vod_info&vod_id=${enc(movie.id)}"))
        }

        val root = JSONObject(body)
        val info = root.optJSONObject("info")
        val durationSecs = info?.optInt("duration_secs", 0) ?: 0
        // Seconds are rounded to the nearest minute: 5430 s gives (5430 + 30) / 60 = 91. An
        // "HH:mm:ss" duration of "01:31:00" also gives 91, seconds ignored.
        val mins = when {
            durationSecs > 0 -> (durationSecs + 30) / 60
            else -> info?.str("duration")?.split(":")?.takeIf { it.size == 3 }
                ?.let { (it[0].toIntOrNull() ?: 0) * 60 + (it[1].toIntOrNull() ?: 0) }
                ?: info?.str("episode_run_time")?.toIntOrNull()
                ?: info?.str("runtime")?.filter { c -> c.isDigit() }?.toIntOrNull()
                ?: 0
        }
        // The release date may come under several keys; shown as a full date when it
        // parses as yyyy-MM-dd, else as the year
        val releasedRaw = info?.str("releasedate")
            ?: info?.str("release_date")
            ?: info?.str("releaseDate")
            ?: root.optJSONObject("movie_data")?.str("releasedate")
            ?: ""
        val raw = releasedRaw.trim()
        // Only the first 10 characters are parsed, so a timestamp with a time part still reads as
        // a date; anything else falls back to a 4-digit year or empty.
        val released = try {
            val iso = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(raw.take(10))
            iso?.let { java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.getDefault()).format(it) }
        } catch (_: Throwable) {
            null
        } ?: raw.take(4).takeIf { it.length == 4 && it.all { c -> c.isDigit() } } ?: ""
        val duration = when {
            // 91 minutes gives "1h 31m"; 45 gives "0h 45m"; zero or unknown gives an empty label.
            mins >= 60 -> "${mins / 60}h ${mins % 60}m"
            mins > 0 -> "0h ${mins}m"
            else -> ""
        }

        return MovieInfo(
            name = info?.str("name")
                ?: root.optJSONObject("movie_data")?.str("name")
                ?: movie.name,
            poster = info?.str("movie_image")
                ?: info?.str("cover_big")
                ?: movie.logo,
            backdrop = info?.optJSONArray("backdrop_path")?.optString(0)?.takeIf { it.isNotBlank() },
            plot = info?.str("plot") ?: info?.str("description") ?: "",
            genre = info?.str("genre") ?: info?.str("genres") ?: "",
            year = raw.take(4),
            // Empty rather than a zero score
            rating = info?.str("rating")?.takeIf { it != "0" && it != "0.0" } ?: "",
            duration = duration,
            director = info?.str("director") ?: "",
            cast = info?.str("cast") ?: info?.str("actors") ?: "",
            trailer = info?.str("youtube_trailer"),
            releaseDate = released,
        )
    }

    override suspend fun seriesInfo(series: MediaItem): SeriesInfo {
        // The span passed here is six hours (21,600,000 ms).
        val body = ContentCache.text(cacheKey("series_info:${series.id}"), 21_600_000L) { Http.get(api("action=get_series_info&series_id=${enc(series.id)}")) }
        val root = JSONObject(body)
        val info = root.optJSONObject("info")
        val seriesName = info?.str("name") ?: series.name
        // Seasons without season_number are keyed -1; with duplicate numbers the last entry wins.
        val seasonMeta = (root.optJSONArray("seasons") ?: org.json.JSONArray()).objects().associateBy { it.optInt("season_number", -1) }
        // Episodes are deduplicated by id; those without an id are skipped
        val seen = HashSet<String>()

        // Sorted so seasons come out in ascending order, with specials (0) first.
        val bySeason = sortedMapOf<Int, MutableList<EpisodeInfo>>()
        /**
         * Walk the whole container instead of betting on its shape; different Xtream servers
         * nest episodes by season either way.
         */
        fun add(v: Any?, impliedSeason: Int) {
            when (v) {
                is org.json.JSONArray -> for (i in 0 until v.length()) add(v.opt(i), impliedSeason)
                is JSONObject -> {
                    // An object counts as an episode when it has an id plus one of the episode
                    // fields; anything else is searched further.
                    val isEpisode = v.has("id") && (v.has("container_extension") || v.has("episode_num") || v.has("title"))
                    if (isEpisode) {
                        val id = v.str("id") ?: return
                        // The first occurrence of an id wins; later copies are ignored.
                        if (!seen.add(id)) return
                        val ext = v.str("container_extension") ?: "mp4"
                        val num = v.optInt("episode_num", 0)
                        // The episode's own positive season number beats the one implied by where
                        // it was found.
                        val season = seasonOf(v.opt("season")).takeIf { it > 0 } ?: impliedSeason
                        val rawTitle = v.str("title") ?: "Episode $num"
                        val title = episodeTitle(rawTitle, seriesName, num)
                        val ei = v.optJSONObject("info")
                        // The episode's own still when it has one; the season or series cover otherwise
                        val thumb = ei?.let {
                            listOf("movie_image", "cover_big", "thumbnail", "image", "still_path", "backdrop_path")
                                .firstNotNullOfOrNull { k -> if (it.opt(k) is org.json.JSONArray) null else it.str(k) }
                                ?: it.optJSONArray("backdrop_path")?.optString(0)?.takeIf { s -> s.isNotBlank() }
                        }?.let { tmdbUrl(it) }
                            ?: v.str("movie_image")?.let { tmdbUrl(it) }
                        val seasonCover = seasonMeta[season]?.str("cover")
                        // Covers and backdrops shared across the series never count as an episode's own still
                        val sharedCover = setOfNotNull(
                            seasonCover,
                            seasonMeta[season]?.str("cover_big"),
                            info?.str("cover"),
                            series.logo) +
                            (info?.optJSONArray("backdrop_path")?.let { a ->
                                (0 until a.length()).map { tmdbUrl(a.optString(it)) }
                            } ?: emptyList())
                        // The still counts as the episode's own only when it differs from every
                        // shared cover and backdrop.
                        val ownStill = thumb
                            ?.takeIf { it !in sharedCover }
                        // The poster still uses the thumb when it is a shared cover; only the
                        // ownStill flag tells them apart.
                        val poster = thumb ?: seasonCover ?: info?.str("cover") ?: series.logo
                        val secs = ei?.optInt("duration_secs", 0) ?: 0
                        val runtime = when {
                            secs > 0 -> "${(secs + 30) / 60} min"
                            else -> ei?.str("duration")?.split(":")?.takeIf { it.size == 3 }
                                ?.let { (it[0].toIntOrNull() ?: 0) * 60 + (it[1].toIntOrNull() ?: 0) }
                                ?.takeIf { it > 0 }?.let { "$it min" } ?: ""
                        }
                        // The displayed title keeps the series name and S/E numbers
                        val displayTitle = if (rawTitle.contains(seriesName, ignoreCase = true)) rawTitle
                            else "$seriesName S$season E$num: $title"
                        val item = MediaItem(id, displayTitle, poster, "/series/$id.$ext", Section.SERIES)
                        val plot = ei?.str("plot") ?: ""
                        bySeason.getOrPut(season) { mutableListOf() }
                            .add(EpisodeInfo(item, season, num, title, plot, runtime, poster, ownStill != null))
                    } else {
                        // Not an episode: descend, taking the season from the key when it holds one
                        for (k in v.keys()) add(v.opt(k), seasonOf(k).takeIf { it > 0 } ?: impliedSeason)
                    }
                }
                else -> Unit
            }
        }
        // Episodes come either as an array indexed by season or as an object keyed by season
        when (val eps = root.opt("episodes")) {
            is org.json.JSONArray -> for (i in 0 until eps.length()) { val e = eps.opt(i); add(e, if (e is org.json.JSONArray) i + 1 else 0) }
            is JSONObject -> for (k in eps.keys()) add(eps.opt(k), seasonOf(k))
            else -> Unit
        }

        val seasons = bySeason.map { (num, eps) ->
            val name = seasonMeta[num]?.str("name") ?: if (num == 0) "Specials" else "Season $num"
            // Episodes inside a season are ordered by episode number.
            Season(num, name, eps.sortedBy { it.number })
        }
        return SeriesInfo(
            name = seriesName,
            cover = info?.str("cover") ?: series.logo,
            backdrop = info?.optJSONArray("backdrop_path")?.optString(0)?.takeIf { it.isNotBlank() },
            plot = info?.str("plot") ?: "",
            genre = info?.str("genre") ?: "",
            year = (info?.str("releaseDate") ?: info?.str("release_date"))?.take(4) ?: "",
            rating = info?.str("rating")?.takeIf { it != "0" } ?: "",
            cast = info?.str("cast") ?: "",
            seasons = seasons,
            // Whitespace-only trailer ids count as none
            trailer = info?.str("youtube_trailer")?.trim()?.takeIf { it.isNotBlank() },
            director = info?.str("director") ?: "")
    }

    /**
     * "12" gives 12, "Season 2" gives 2 via the first digit run, and null or digit-free text gives
     * 0.
     */
    private fun seasonOf(v: Any?): Int = when (v) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: Regex("\\d+").find(v)?.value?.toIntOrNull() ?: 0
        else -> 0
    }

    override suspend fun epg(channel: MediaItem, limit: Int): List<EpgEntry> {
        // Bulk XMLTV wins when we have it — covers the whole guide, not just one channel
        val epgId = channel.epgId
        // Without an epg id, or when the store has nothing, the per-channel API is queried.
        val bulk = if (epgId != null) store?.query(epgId, System.currentTimeMillis(), limit) else null
        if (!bulk.isNullOrEmpty()) return bulk

        // A reply that isn't JSON yields no entries
        val root = try {
            JSONObject(Http.get(api("action=get_short_epg&stream_id=${enc(channel.id)}&limit=$limit")))
        } catch (e: JSONException) {
            return emptyList()
        }
        val now = System.currentTimeMillis()
        return (root.optJSONArray("epg_listings") ?: org.json.JSONArray()).objects().mapNotNull { o ->
            val start = (o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            val end = (o.str("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            EpgEntry(decode(o.str("title")).ifBlank { "Untitled" }, start, end,
                decode(o.str("description")).trim())
        }.filter { it.end > now }.sortedBy { it.start }.distinctBy { it.start } // ongoing show included, duplicate starts collapsed
    }

    /** Live format comes from settings, gated by what the account actually allows. */
    private fun liveExt(): String {
        val pref = AppSettings.liveFormat
        // "auto" follows the format chosen at sign-in.
        if (pref == "auto") return format
        // A format the line doesn't allow falls back to what it serves
        if (allowedFormats.isNotEmpty() && pref !in allowedFormats) return format
        return pref
    }

    override suspend fun archive(channel: MediaItem): List<CatchupEntry> {
        // get_simple_data_table carries has_archive flags
        val root = try {
            JSONObject(Http.get(api("action=get_simple_data_table&stream_id=${enc(channel.id)}")))
        } catch (e: JSONException) {
            return emptyList()
        }
        val now = System.currentTimeMillis()
        // Rows older than the channel's archive window are dropped
        val cutoff = now - channel.archiveDays.coerceAtLeast(1) * 86_400_000L
        // Fallback stamp: the start time on the server's wall clock
        val stampFmt = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US).apply { timeZone = serverTz }
        return (root.optJSONArray("epg_listings") ?: org.json.JSONArray()).objects().mapNotNull { o ->
            val start = (o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            val end = (o.str("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            // An explicit has_archive flag wins; without it a row counts as archived when it
            // starts inside the channel's window.
            val hasArchive = if (o.has("has_archive")) o.optString("has_archive") == "1" else start >= cutoff
            // Future starts and anything older than 14 days are dropped even when flagged as
            // archived.
            if (start >= now || start < now - 14L * 86_400_000L || !hasArchive) return@mapNotNull null
            // The server's own start string ("yyyy-MM-dd HH:mm...") is preferred when present
            val startStr = o.str("start")
            // Takes characters 0-9, 11-12 and 14-15, so "yyyy-MM-dd HH:mm:ss" becomes
            // "yyyy-MM-dd:HH-mm", the same shape stampFmt produces.
            val stamp = if (startStr != null && startStr.length >= 16)
                "${startStr.substring(0, 10)}:${startStr.substring(11, 13)}-${startStr.substring(14, 16)}"
            else stampFmt.format(java.util.Date(start))
            CatchupEntry(decode(o.str("title")).ifBlank { "Untitled" }, decode(o.str("description")).trim(), start, end, stamp)
        }.sortedBy { it.start }.distinctBy { it.start }
    }

    /** Builds a catch-up entry for any programme, stamped on the server's wall clock. */
    override fun catchupEntry(title: String, description: String, start: Long, end: Long): CatchupEntry {
        val stampFmt = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US).apply { timeZone = serverTz }
        return CatchupEntry(title, description, start, end, stampFmt.format(java.util.Date(start)))
    }

    override fun catchupUrl(channel: MediaItem, entry: CatchupEntry): String {
        // Duration in whole minutes, never below 1: a 5,400,000 ms programme gives 90, a 30-second
        // one gives 1.
        val mins = ((entry.end - entry.start) / 60_000).coerceAtLeast(1)
        return "$base/timeshift/$user/$pass/$mins/${entry.stamp}/${channel.id}.ts"
    }

    /** Validates another account on the same server. Errors propagate like any login */
    suspend fun checkLine(otherUser: String, otherPass: String): AccountInfo =
        XtreamSource(base, otherUser, otherPass).authenticate()

    /** For presenting lines — never hand this to anything that builds URLs */
    val signedInUser: String get() = user

    fun resolveWith(item: MediaItem, otherUser: String, otherPass: String): MediaItem {
        val resolved = resolve(item)
        val url = resolved.streamUrl ?: return resolved
        // resolve writes the credentials as the "/user/pass/" path segment, so swapping that one
        // segment points the same stream at another line; only the first match is replaced, and
        // the new credentials are URL-encoded.
        return resolved.copy(streamUrl = url.replaceFirst("/$user/$pass/", "/${enc(otherUser)}/${enc(otherPass)}/"))
    }

    override fun resolve(item: MediaItem): MediaItem {
        val url = item.streamUrl ?: return item
        // Only URLs with a /live/, /movie/ or /series/ segment are rebuilt; others come back
        // unchanged.
        val kind = listOf("live", "movie", "series").firstOrNull { "/$it/" in url } ?: return item
        val file = url.substringAfterLast('/')
        // Only live streams get their extension replaced; movie and episode files keep theirs.
        val played = if (kind == "live") "${file.substringBeforeLast('.')}.${liveExt()}" else file
        return item.copy(streamUrl = "$base/$kind/$user/$pass/$played")
    }

    private fun decode(s: String?): String {        // EPG fields are base64 on some panels
        if (s.isNullOrBlank()) return ""
        // Text that is not whole base64 of UTF-8 text is plain, and is returned unchanged.
        return runCatching {
            val bytes = Base64.decode(s, Base64.DEFAULT)
            require(Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING) == s.trim().trimEnd('='))
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        }.getOrDefault(s)
    }
}

// Top-level helpers shared by the Xtream code: series-episode title cleanup,
// TMDB image URLs, and the JSON navigation `str()`/`objects()` readers.

/**
 * Clean an episode's raw title: drop a leading "…SxxEyy" marker and the show
 * name, plus any separators left behind. Falls back to "Episode [num]" when
 * nothing meaningful remains.
 */
fun episodeTitle(raw: String, show: String, num: Int): String {
    var s = raw.trim()
    // The lazy prefix stops at the first SxxEyy marker, e.g. "My Show S01E02 - Pilot" becomes
    // "Pilot".
    Regex("(?i)^.*?\\bS\\d{1,3}\\s*[ .x-]?\\s*E\\d{1,4}\\b\\s*[-:|.\u2013]*\\s*").find(s)?.let {
        s = s.substring(it.range.last + 1)
    }
    // The show name is stripped after the marker, so "My Show - Pilot" also becomes "Pilot".
    if (show.isNotBlank() && s.startsWith(show, ignoreCase = true)) {
        s = s.substring(show.length)
    }
    val cleaned = s.trim().trimStart('-', ':', '|', '.', '\u2013').trim()
    // A bare "S01E03" leaves nothing behind, so it becomes "Episode 3".
    return if (cleaned.isBlank() || cleaned.equals(show, ignoreCase = true)) "Episode $num" else cleaned
}

/** Turn a TMDB image path ("/abc.jpg") into a full URL; anything else passes through. */
fun tmdbUrl(p: String): String =
    if (p.startsWith("/") && !p.startsWith("//")) "https://image.tmdb.org/t/p/w500$p" else p

/**
 * The non-blank value JSON gave us, or null for a missing key, a JSON null,
 * or a blank string.
 */
fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/** All entries of this array that are JSON objects, in order. */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
