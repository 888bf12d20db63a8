package com.evroren.ott.data

/**
 * One URL line of an M3U playlist, with its preceding #EXTINF data.
 */
data class M3uEntry(
    val name: String,
    val logo: String?,
    val group: String,
    val url: String,
    val section: Section,
    /** Channel number from the m3u's tvg-chno, 0 if absent. */
    val num: Int = 0,
    /** tvg-id — the EPG link on M3U sources (null if the playlist has none). */
    val epgId: String? = null,
)
