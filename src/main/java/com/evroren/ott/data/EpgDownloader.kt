package com.evroren.ott.data

import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Downloads and fills a guide from one XMLTV feed. Streaming by nature: rows
 * are handed straight to the [EpgStore] while parsing, never assembled in
 * memory.
 */
object EpgDownloader {

    /**
     * One day in milliseconds; turns [days] and archive depths into time spans.
     */
    private const val DAY = 86_400_000L

    /** Nothing aired more than this far behind survives a store. */
    private const val KEEP_BEHIND = 2 * 60 * 60_000L

    /** [download]'s answer when the server holds nothing newer: the stored guide stands. */
    const val UNCHANGED = -1

    /**
     * Fetch the full feed at [url] and store its rows for any channel key in
     * [channels] (lowercased ids; empty keeps every channel). [days] bounds how
     * far ahead rows are kept, not what is fetched. [archiveDays] sets how far
     * back rows are kept per channel key instead of the default floor.
     * [progress] receives 0..99 of the bytes read against the reported length.
     * Within 12 hours of a previous full run of the same URL and [days], and
     * with a non-empty store, the request carries that run's validators; when the
     * server answers that nothing changed, returns [UNCHANGED] and stores nothing.
     */
    suspend fun download(ctx: Context, url: String, channels: Set<String>, days: Int, archiveDays: Map<String, Int> = emptyMap(), progress: (Int) -> Unit): Int {
        val prefs = ctx.getSharedPreferences("epg_http", Context.MODE_PRIVATE)
        // All four must hold: a run's validators only stand for the days that run kept, and the
        // store must be non-empty so that a not-modified answer never
        // leaves an empty guide standing.
        val conditional = if (System.currentTimeMillis() - prefs.getLong("full_at", 0) < 12 * 60 * 60_000L && !EpgStore.get(ctx).isEmpty() && prefs.getString("url", null) == url && prefs.getInt("days", 0) == days)
            // Absent validators are dropped. If both are absent the map is empty and the request
            // is a plain full fetch.
            mapOf("If-None-Match" to prefs.getString("etag", null), "If-Modified-Since" to prefs.getString("modified", null))
                .filterValues { it != null }.mapValues { it.value!! }
        else emptyMap()
        return Http.openStreamIfChanged(url, conditional) { raw, length, etag, modified ->
            store(ctx, raw, length, channels, days, archiveDays, progress).also {
                // Validators are saved only after store returns, so a run that throws records none
                // for a guide it never finished.
                prefs.edit().putString("url", url).putInt("days", days).putString("etag", etag).putString("modified", modified).putLong("full_at", System.currentTimeMillis()).apply()
            }
        } ?: UNCHANGED
    }

    private fun store(ctx: Context, raw: InputStream, length: Long, channels: Set<String>, days: Int, archiveDays: Map<String, Int>, progress: (Int) -> Unit): Int {
        // Wraps the raw stream beneath the buffer and gzip, so the count is in wire bytes, the
        // same unit as the reported length.
        val counting = Counting(raw)
        // Sniff the gzip magic rather than trust the URL.
        val input = BufferedInputStream(counting, 65_536).let { buffered ->
            buffered.mark(4)
            val first = buffered.read()
            val second = buffered.read()
            // Rewinds the two sniffed bytes so the parser still sees the stream from its first
            // byte. A stream shorter than two bytes reads -1, fails the match and is parsed as
            // plain.
            buffered.reset()
            if (first == 0x1f && second == 0x8b) GZIPInputStream(buffered, 65_536) else buffered
        }
        return EpgStore.get(ctx).replaceAll { insert ->
            parse(input, channels, days * DAY, archiveDays, insert) {
                // Share of the raw bytes read so far, held below 100 until the store finishes.
                if (length > 0) progress((counting.count * 100 / length).toInt().coerceIn(0, 99))
            }
        }
    }

    /** Streaming XMLTV parse: handle each matched programme, skip the rest. */
    private fun parse(input: InputStream, channels: Set<String>, keepAhead: Long, archiveDays: Map<String, Int>, insert: (String, Long, Long, String, String) -> Unit, tick: () -> Unit) {
        val now = System.currentTimeMillis()
        val floor = now - KEEP_BEHIND
        val ceiling = now + keepAhead
        // One UTC calendar is reused for every stamp; xmltvTime clears it before each use.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(input, null)
        var rows = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                val key = parser.getAttributeValue(null, "channel")?.lowercase()
                val start = xmltvTime(parser.getAttributeValue(null, "start"), utc)
                val end = xmltvTime(parser.getAttributeValue(null, "stop"), utc)
                // Depth of this programme tag, so the inner loop stops at its own end tag and not
                // at a nested child's.
                val depth = parser.depth
                var title = ""
                var desc = ""
                while (true) {
                    val e = parser.next()
                    if (e == XmlPullParser.END_DOCUMENT) break
                    if (e == XmlPullParser.END_TAG && parser.depth == depth) break
                    if (e == XmlPullParser.START_TAG) when (parser.name) {
                        "title" -> if (title.isEmpty()) title = parser.nextText().trim()
                        "desc" -> if (desc.isEmpty()) desc = parser.nextText().trim().take(400)
                    }
                }
                // Channels with an archive keep rows back to its depth instead of the default floor.
                val depthFloor = archiveDays[key]?.let { now - it * DAY } ?: floor
                // Keeps rows that overlap the window. For example, at 12:00 the floor is 10:00: a
                // 09:00–10:30 programme is kept, while 08:00–09:30 is dropped.
                if (key != null && start != null && end != null && end > depthFloor && start < ceiling
                    && (channels.isEmpty() || key in channels)
                ) insert(key, start, end, title.ifEmpty { "Untitled" }, desc)
                // Counts every programme, stored or not, so progress still advances through
                // skipped channels.
                if (++rows % 500 == 0) tick()
            }
            event = parser.next()
        }
    }

    /** "yyyyMMddHHmmss +hhmm" -> epoch millis. */
    private fun xmltvTime(stamp: String?, cal: Calendar): Long? {
        // Stamps shorter than 14 characters give null, and their programme is skipped.
        if (stamp == null || stamp.length < 14) return null
        fun field(a: Int, b: Int) = stamp.substring(a, b).toIntOrNull()
        val year = field(0, 4) ?: return null
        val month = field(4, 6) ?: return null
        val day = field(6, 8) ?: return null
        val hour = field(8, 10) ?: return null
        val minute = field(10, 12) ?: return null
        val second = field(12, 14) ?: return null
        cal.clear()
        // Calendar months start at 0.
        cal.set(year, month - 1, day, hour, minute, second)
        var millis = cal.timeInMillis
        val zone = stamp.substring(14).trim()
        // A missing or malformed zone leaves the time as UTC, and unreadable offset digits count
        // as 0.
        if (zone.length >= 5 && (zone[0] == '+' || zone[0] == '-')) {
            val h = zone.substring(1, 3).toIntOrNull() ?: 0
            val m = zone.substring(3, 5).toIntOrNull() ?: 0
            val offset = (h * 60 + m) * 60_000L
            // Converts local time to UTC: 12:00:00 with +0200 becomes 10:00 UTC.
            millis -= if (zone[0] == '+') offset else -offset
        }
        return millis
    }

    /** Counts the bytes read through it, for progress. */
    private class Counting(input: InputStream) : FilterInputStream(input) {
        var count = 0L
        /**
         * The -1 returned at end of stream is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) count++ }
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count += it }
    }
}
