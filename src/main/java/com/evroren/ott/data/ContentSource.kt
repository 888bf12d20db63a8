package com.evroren.ott.data

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException

/**
 * A source of playable media, so the screens can treat every kind of
 * source the same.
 */
interface ContentSource {

    /** Categories for a media type. */
    suspend fun categories(section: Section): List<Category>

    /** Items in a category. */
    suspend fun items(section: Section, categoryId: String): List<MediaItem>

    /** Every title in a section. */
    suspend fun all(section: Section): List<MediaItem>

    /**
     * The freshest [limit] titles, newest first by `added`. Titles in adult
     * categories or with adult names are filtered out, and so are titles
     * without art when [requireArt] is set.
     */
    suspend fun latest(section: Section, limit: Int, requireArt: Boolean = true): List<MediaItem> {
        // Adult category ids are gathered once into a set, so each title's check is a set lookup
        // rather than a scan of the categories.
        val adult = categories(section).filter { c -> c.adult }.map { c -> c.id }.toSet()
        // The descending sort must see every title that passes the filter before take() can trim,
        // so the whole section is read even for a small limit. The sort is stable, so equal
        // `added` values keep the source's order. A limit of zero gives an empty list, and a
        // negative one throws.
        return all(section).asSequence()
            .filter { it.categoryId !in adult && !RemoteConfig.isAdult(it.name) && (!requireArt || !it.logo.isNullOrBlank()) }
            .sortedByDescending { it.added }
            .take(limit)
            .toList()
    }

    /** The item as it should be played; unchanged by default. */
    fun resolve(item: MediaItem): MediaItem = item

    /** Drop any per-item memory the source keeps. */
    fun clearMemory() {}

    /** Whether this source can serve a programme guide at all. */
    val supportsEpg: Boolean get() = false

    /** The XMLTV URL to download the guide from, null if there is none. */
    fun epgDownloadUrl(): String? = null

    /** A short guide slice for a channel; none by default. */
    suspend fun epg(channel: MediaItem, limit: Int = 4): List<EpgEntry> = emptyList()

    /** Whether this source publishes catchup (archived programme) metadata. */
    val supportsCatchup: Boolean get() = false

    /** Recently aired programmes of a channel that can still be played; none by default. */
    suspend fun archive(channel: MediaItem): List<CatchupEntry> = emptyList()

    /** Seasons and episodes for a series. */
    suspend fun seriesInfo(series: MediaItem): SeriesInfo? = null

    /** The playable episodes of a series. */
    suspend fun episodes(series: MediaItem): List<MediaItem>

    /** Plot, rating, duration and genre text for a movie. */
    @Throws(IOException::class, JSONException::class)
    suspend fun movieInfo(movie: MediaItem): MovieInfo? = null

    /** A playable URL for a past programme of a channel, null if there is none. */
    fun catchupUrl(channel: MediaItem, entry: CatchupEntry): String? = null

    /** One catchup programme, its start also formatted as `yyyy-MM-dd:HH-mm`. */
    fun catchupEntry(title: String, description: String, start: Long, end: Long): CatchupEntry =
        CatchupEntry(title, description, start, end, SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(start)))
}
