/*
 * Keeps programme reminders in memory, backed by a JSON string in the "reminders" shared
 * preferences. Every read goes through all, which loads once and then serves the cache. add,
 * remove and prune build a new list and hand it to save, which writes the JSON and replaces the
 * cache sorted by start. due and prune use the same ten-minute window after a programme starts.
 */
package com.evroren.ott.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Programme reminders. A reminder is tied to (channel, programme start). Persisted as a JSON array
 * so it survives restarts, and pruned of past entries.
 */
object Reminders {

    /**
     * The id is the channel key and start joined by "@", so one channel can hold reminders for
     * several start times.
     */
    class Reminder(
        val channel: MediaItem,   // live channel (carries enough to play later)
        val title: String,
        val start: Long,
        val end: Long
    ) { val id: String get() = channel.key + "@" + start }

    private const val KEY = "list"
    /**
     * Null until the first all(); after that only save replaces it.
     */
    @Volatile private var cache: List<Reminder>? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Reminder> = cache ?: load(ctx).also { cache = it }

    fun isSet(ctx: Context, channelKey: String, start: Long): Boolean =
        all(ctx).any { it.channel.key == channelKey && it.start == start }

    fun startsFor(ctx: Context, channelKey: String): Set<Long> =
        all(ctx).filter { it.channel.key == channelKey }.map { it.start }.toSet()

    fun add(ctx: Context, r: Reminder) {
        // Dropping any entry with the same id before appending makes a repeat add replace the old
        // reminder rather than duplicate it.
        val list = all(ctx).filterNot { it.id == r.id } + r
        save(ctx, list)
    }

    fun remove(ctx: Context, channelKey: String, start: Long) {
        save(ctx, all(ctx).filterNot { it.channel.key == channelKey && it.start == start })
    }

    /** Reminders whose programme starts within the next minute or started less than ten minutes ago. */
    fun due(ctx: Context, now: Long): List<Reminder> =
        all(ctx).filter { it.start - 60_000 <= now && it.start > now - 10 * 60_000L }

    fun prune(ctx: Context, now: Long) {
        // With now = 1,000,000 ms, only starts above 400,000 stay, so a programme that started
        // nine minutes ago survives.
        val keep = all(ctx).filter { it.start > now - 10 * 60_000L }
        // Writes only when at least one entry was dropped.
        if (keep.size != all(ctx).size) save(ctx, keep)
    }

    private fun save(ctx: Context, list: List<Reminder>) {
        val arr = JSONArray()
        for (r in list.sortedBy { it.start }) {
            arr.put(JSONObject()
                .put("id", r.channel.id).put("name", r.channel.name).put("logo", r.channel.logo ?: "")
                .put("url", r.channel.streamUrl ?: "").put("cat", r.channel.categoryId)
                .put("num", r.channel.num).put("epg", r.channel.epgId ?: "")
                .put("title", r.title).put("start", r.start).put("end", r.end))
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
        cache = list.sortedBy { it.start }
    }

    private fun load(ctx: Context): List<Reminder> {
        return runCatching {
            // No stored string gives an empty list, and a JSON failure also ends in an empty list
            // through getOrDefault.
            val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Blank logo, url and epg become null again, undoing save's "" for null.
                Reminder(
                    channel = MediaItem(
                        id = o.optString("id"), name = o.optString("name"),
                        logo = o.optString("logo").ifBlank { null },
                        streamUrl = o.optString("url").ifBlank { null },
                        section = Section.LIVE, categoryId = o.optString("cat"),
                        num = o.optInt("num", 0), epgId = o.optString("epg").ifBlank { null }),
                    title = o.optString("title"), start = o.optLong("start"), end = o.optLong("end"))
            }
        }.getOrDefault(emptyList())
    }
}
