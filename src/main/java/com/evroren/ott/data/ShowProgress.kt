package com.evroren.ott.data

import android.content.Context
import org.json.JSONObject

/**
 * Where you are in each series, one SharedPreferences record per series, plus
 * caught-up shows that learn of new episodes: a throttled background check looks
 * for a catalog episode past the one a caught-up show was settled on and, when it
 * finds one, turns the show into a "next episode is out" entry.
 *
 * Each record also carries the season/episode parsed from its episode label:
 * `ls`/`le`. The new-episode sweep compares catalog episodes against them, so a
 * caught-up show is checked with one seriesInfo call. Records without these
 * fields (or with an unparsable label) are skipped by the sweep.
 */
object ShowProgress {
    // Separate caps for in-progress and caught-up entries, so one section can't
    // push the other out.
    private const val MAX = 40
    private const val MAX_CAUGHT_UP = 60

    /**
     * The sweep stamp lives in a separate file, so every key read here is a series record.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(Profiles.prefsName("show_progress"), Context.MODE_PRIVATE)

    private fun meta(ctx: Context) =
        ctx.getSharedPreferences(Profiles.prefsName("show_progress_meta"), Context.MODE_PRIVATE)

    class Entry(
        val series: MediaItem,
        /** true → next episode is out; false → resume what you're watching */
        val nextUp: Boolean,
        val episode: String,
        val time: Long,
        /** how far into [episode] you are, 0..1 (0 = not started) */
        val fraction: Float = 0f,
        /** a caught-up show that just got a new episode */
        val fresh: Boolean = false,
    )

    /** Every stored record with its parsed entry, newest first; unreadable records are skipped. */
    private fun read(ctx: Context): List<Pair<JSONObject, Entry>> {
        val out = mutableListOf<Pair<JSONObject, Entry>>()
        // Non-string values and bad JSON throw inside runCatching, and that record is left out.
        for ((_, v) in prefs(ctx).all) {
            val pair = runCatching {
                val o = JSONObject(v as String)
                val s = MediaItem(
                    o.optString("id"), o.optString("name"),
                    o.optString("logo").ifBlank { null }, null,
                    Section.SERIES, o.optString("cat"),
                    isSeries = true,
                )
                o to Entry(
                    series = s, nextUp = o.optBoolean("next"), episode = o.optString("ep"),
                    time = o.optLong("t"), fraction = o.optDouble("f", 0.0).toFloat(),
                    fresh = o.optBoolean("new"),
                )
            }.getOrNull()
            if (pair != null) out.add(pair)
        }
        // Newest first, so drop(MAX) in write() and take() in the sweep keep the most recent
        // records.
        return out.sortedByDescending { it.second.time }
    }

    /** All in-progress entries (caught-up shows excluded), newest first. */
    fun all(ctx: Context): List<Entry> = read(ctx).filterNot { it.first.optBoolean("caught") }.map { it.second }

    /** Pull the season/episode out of an `ep` label; (0, 0) when the label doesn't match. */
    private fun seasonEpisode(label: String): Pair<Int, Int> {
        // Case-sensitive; "S01E03" and "S1 E3" both give (1, 3). Labels like "Episode 3" give (0,
        // 0).
        val m = Regex("S(\\d+)\\s*E(\\d+)").find(label) ?: return 0 to 0
        return m.groupValues[1].toInt() to m.groupValues[2].toInt()
    }

    /**
     * One series' progress → one pref write under the series key, overwriting any
     * earlier record for it. Every entry stores title + poster so it can be shown
     * without another lookup.
     *
     * Caps are enforced here, per section, by dropping the oldest overflow.
     */
    private fun write(ctx: Context, series: MediaItem, nextUp: Boolean, episode: String, fraction: Float, caught: Boolean, fresh: Boolean) {
        val (ls, le) = seasonEpisode(episode)
        val obj = JSONObject()
            .put("id", series.id).put("name", series.name)
            .put("logo", series.logo ?: "").put("cat", series.categoryId)
            .put("next", nextUp).put("ep", episode)
            .put("f", fraction).put("t", System.currentTimeMillis())
            .put("caught", caught).put("new", fresh)
            .put("ls", ls).put("le", le)
            .toString()
        val ed = prefs(ctx).edit().putString(series.key, obj)
        // Read before apply(), so this lists the records as stored. Any earlier version of this
        // series is left out: the put replaces it, and removing its key would drop the put.
        val noted = read(ctx).filter { it.second.series.key != series.key }
        val inProgress = noted.filterNot { it.first.optBoolean("caught") }
        val settled = noted.filter { it.first.optBoolean("caught") }
        if (inProgress.size > MAX) inProgress.drop(MAX).forEach { ed.remove(it.second.series.key) }
        if (settled.size > MAX_CAUGHT_UP) settled.drop(MAX_CAUGHT_UP).forEach { ed.remove(it.second.series.key) }
        ed.apply()
    }

    fun update(ctx: Context, series: MediaItem, nextUp: Boolean, episode: String, fraction: Float = 0f) =
        write(ctx, series, nextUp, episode, fraction, caught = false, fresh = false)

    /**
     * Marks a show caught up through [lastEpisode]; the new-episode sweep later
     * compares catalog episodes against that position.
     */
    fun markCaughtUp(ctx: Context, series: MediaItem, lastEpisode: String) =
        write(ctx, series, nextUp = false, episode = lastEpisode, fraction = 0f, caught = true, fresh = false)

    fun remove(ctx: Context, series: MediaItem) {
        prefs(ctx).edit().remove(series.key).apply()
    }

    // --- New-episode sweep ------------------------------------------------------

    private const val CHECK_EVERY_MS = 60 * 60 * 1000L

    /**
     * For up to [MAX_CAUGHT_UP] caught-up shows, look for a catalog episode past the
     * last one they were caught up through; when one exists the show becomes a
     * fresh "next episode is out" entry. Throttled to once an hour (or [force]).
     * Returns true if any show gained a new episode.
     */
    suspend fun checkForNew(ctx: Context, source: ContentSource, force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // The stamp is saved before any lookup, so a sweep that fails or is cut short still waits
        // an hour unless forced.
        if (!force && now - meta(ctx).getLong("checked", 0L) < CHECK_EVERY_MS) return false
        meta(ctx).edit().putLong("checked", now).apply()
        var found = false
        // The newest caught-up records are checked first.
        for ((o, entry) in read(ctx).filter { it.first.optBoolean("caught") }.take(MAX_CAUGHT_UP)) {
            val ls = o.optInt("ls", 0); val le = o.optInt("le", 0)
            // (0, 0) is what seasonEpisode returns for an unparsable label.
            if (ls == 0 && le == 0) continue          // no position known → nothing to compare
            // A failed lookup skips only this show; the others are still checked.
            val info = runCatching { source.seriesInfo(entry.series) }.getOrNull() ?: continue
            val eps = info.seasons.flatMap { it.episodes }
            // Picks the earliest episode past the position: caught up at S2 E5 with S2 E6 and S3
            // E1 in the catalog gives S2 E6.
            val next = eps.filter { it.season > ls || (it.season == ls && it.number > le) }
                .minWithOrNull(compareBy({ it.season }, { it.number })) ?: continue
            // Past the caught-up position → becomes an in-progress next-up entry flagged as new
            write(ctx, entry.series, nextUp = true, episode = "S${next.season} E${next.number}", fraction = 0f, caught = false, fresh = true)
            found = true
        }
        return found
    }
}
