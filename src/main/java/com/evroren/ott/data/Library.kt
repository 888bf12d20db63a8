package com.evroren.ott.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favourites + recently-watched, persisted per profile in the prefs file
 * named by Profiles.
 */
object Library {
    private const val FAVS = "favs"
    private const val RECENTS = "recents"
    private const val MAX_RECENTS = 40

    /**
     * The file name comes from Profiles, so each profile keeps its own lists.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(Profiles.prefsName("library"), Context.MODE_PRIVATE)

    fun favourites(ctx: Context): List<MediaItem> = read(ctx, FAVS)

    fun recents(ctx: Context): List<MediaItem> = read(ctx, RECENTS)

    /**
     * Cached key set for the favourite test; toggle/clear drop it, so the
     * next test rebuilds it.
     */
    @Volatile private var favKeys: Set<String>? = null

    /**
     * The key set is built from the stored list on first use and reused until something sets
     * favKeys to null. A write that does not clear it leaves this test stale.
     */
    fun isFavourite(ctx: Context, item: MediaItem): Boolean =
        (favKeys ?: favourites(ctx).map { it.key }.toSet().also { favKeys = it })
            .contains(item.key)

    /** Add/remove by key; returns the new state (true = now a favourite). */
    fun toggleFavourite(ctx: Context, item: MediaItem): Boolean {
        val list = favourites(ctx).toMutableList()
        // Removes every entry with this key, so stored duplicates go too. New favourites go to the
        // front, newest first.
        val removed = list.removeAll { it.key == item.key }
        if (!removed) list.add(0, item)
        write(ctx, FAVS, list)
        // Cleared after the write, so the rebuilt set sees the new list.
        favKeys = null
        return !removed
    }

    fun addRecent(ctx: Context, item: MediaItem) {
        ChannelStats.note(ctx, item)
        // Moves a re-opened item to the front instead of duplicating it. With 40 stored and a new
        // key, the oldest one falls off.
        val list = recents(ctx).filterNot { it.key == item.key }.toMutableList()
        list.add(0, item)
        write(ctx, RECENTS, list.take(MAX_RECENTS))
    }

    fun clearFavourites(ctx: Context) {
        prefs(ctx).edit().remove(FAVS).apply()
        favKeys = null
    }

    /** Drop the cached key set, so the next [isFavourite] test re-reads the list. */
    fun resetCache() {
        favKeys = null
    }

    fun clearRecents(ctx: Context) {
        prefs(ctx).edit().remove(RECENTS).apply()
    }

    /** Wipe only one section from recents. */
    fun clearRecents(ctx: Context, section: Section) {
        // Other sections keep their order.
        write(ctx, RECENTS, recents(ctx).filterNot { it.section == section })
    }

    private fun read(ctx: Context, key: String): List<MediaItem> {
        // A missing key, malformed JSON or a non-object element yields an empty list or a skipped
        // entry, never an exception.
        val raw = prefs(ctx).getString(key, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { parse(arr.optJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun write(ctx: Context, key: String, items: List<MediaItem>) {
        val arr = JSONArray()
        // Null fields are stored as "" and parse maps blank back to null, so a genuinely blank
        // value also reads back as null.
        items.forEach { arr.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("logo", it.logo ?: "")
            .put("url", it.streamUrl ?: "").put("section", it.section.name)
            .put("cat", it.categoryId).put("series", it.isSeries)
            .put("num", it.num).put("epg", it.epgId ?: "")
            .put("rating", it.rating ?: "")) }
        prefs(ctx).edit().putString(key, arr.toString()).apply()
    }

    private fun parse(o: JSONObject?): MediaItem? {
        if (o == null) return null
        return MediaItem(
            id = o.optString("id"), name = o.optString("name"),
            logo = o.optString("logo").ifBlank { null },
            streamUrl = o.optString("url").ifBlank { null },
            section = runCatching { Section.valueOf(o.optString("section")) }
                .getOrDefault(Section.LIVE),
            categoryId = o.optString("cat"),
            isSeries = o.optBoolean("series"),
            num = o.optInt("num", 0),
            epgId = o.optString("epg").ifBlank { null },
            rating = o.optString("rating").ifBlank { null },
        )
    }

    // Where live playback was last opened from; "live" by default.
    private const val LIVE_FROM = "live_from"
    fun lastLiveFrom(ctx: Context): String =
        prefs(ctx).getString(LIVE_FROM, "live") ?: "live"
    fun noteLiveFrom(ctx: Context, where: String) {
        prefs(ctx).edit().putString(LIVE_FROM, where).apply()
    }
}
