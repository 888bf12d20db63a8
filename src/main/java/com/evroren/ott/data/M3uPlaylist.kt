/*
 * Result of M3uParser.parse: entries in playlist order, plus the header's EPG URL.
 */
package com.evroren.ott.data

/**
 * epgUrl is null when the #EXTM3U line has no non-blank url-tvg or x-tvg-url.
 */
data class M3uPlaylist(val entries: List<M3uEntry>, val epgUrl: String?)
