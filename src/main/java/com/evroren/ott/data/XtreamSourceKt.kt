package com.evroren.ott.data

import org.json.JSONArray
import org.json.JSONObject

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
