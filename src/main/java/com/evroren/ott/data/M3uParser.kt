package com.evroren.ott.data

import java.io.BufferedReader

object M3uParser {
    /** Parses an #EXTM3U body; URLs with /movie/ or /series/ go into those sections. */
    fun parse(reader: BufferedReader): M3uPlaylist {
        val out = ArrayList<M3uEntry>()
        // url-tvg (or x-tvg-url) on the #EXTM3U line; first of a comma list.
        var epgUrl: String? = null
        // Holds the latest #EXTINF until the next URL line consumes it. A URL without one gets no
        // attributes.
        var pendingExtinf: String? = null
        reader.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith("#EXTM3U", ignoreCase = true)) {
                val a = parseAttrs(line)
                // "a.xml, b.xml" yields "a.xml"; a blank value yields null.
                epgUrl = (a["url-tvg"] ?: a["x-tvg-url"])?.split(',')?.firstOrNull()?.trim()?.ifBlank { null }
                return@forEach
            }
            if (line.startsWith("#EXTINF", ignoreCase = true)) { pendingExtinf = line; return@forEach }
            // Other directives are ignored and keep the pending #EXTINF.
            if (line.startsWith("#")) return@forEach
            val extinf = pendingExtinf
            pendingExtinf = null
            val attrs = extinf?.let { parseAttrs(it) } ?: emptyMap()
            // Name after the comma first, then tvg-name, then the URL's last path segment.
            val name = extinf?.let { nameOf(it).ifBlank { null } }
                ?: attrs["tvg-name"]?.ifBlank { null }
                ?: line.substringAfterLast('/')
            val group = attrs["group-title"]?.ifBlank { null } ?: "Uncategorized"
            val logo = attrs["tvg-logo"]?.ifBlank { null }
            val num = attrs["tvg-chno"]?.toIntOrNull() ?: 0
            val epgId = attrs["tvg-id"]?.ifBlank { null }
            // Tested on the URL. A URL holding both paths counts as a movie.
            val section = when {
                line.contains("/movie/") -> Section.MOVIES
                line.contains("/series/") -> Section.SERIES
                else -> Section.LIVE
            }
            out += M3uEntry(name, logo, group, line, section, num, epgId)
        }
        return M3uPlaylist(out, epgUrl)
    }

    /**
     * Keys are lowercased below, so TVG-ID matches tvg-id. Quoted values cannot contain a quote.
     */
    private val attr = Regex("([\\w-]+)=\"([^\"]*)\"")

    private fun parseAttrs(line: String): Map<String, String> =
        attr.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /** The display name follows the last `",` (the end of the attribute
     *  block), or else the first comma; empty if there is none. */
    private fun nameOf(line: String): String {
        var c = line.lastIndexOf("\",")
        // `#EXTINF:-1 tvg-id="x",News` yields "News". With no comma, c is 0 and the name is "".
        c = if (c >= 0) c + 2 else line.indexOf(',') + 1
        return if (c in 1..line.length) line.substring(c).trim() else ""
    }
}
