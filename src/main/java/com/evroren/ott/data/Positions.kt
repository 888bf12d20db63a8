package com.evroren.ott.data

import android.content.Context
import org.json.JSONObject

/**
 * Resume positions persisted locally in SharedPreferences, keyed per item. A position
 * is kept only in the "worth resuming" window (>30s in, not near the end); otherwise
 * the entry is dropped.
 */
object Positions {

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(Profiles.prefsName("positions"), Context.MODE_PRIVATE)

    /** Resume position in ms for [key], or null when nothing worth resuming exists. */
    fun get(ctx: Context, key: String): Long? {
        val raw = prefs(ctx).getString(key, null) ?: return null
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val pos = o.optLong("pos")
        val dur = o.optLong("dur")
        // Only worth resuming: started (>30s) and not finished (<95%).
        if (pos < 30_000L) return null
        // The 95% cut applies only when a duration is known; with dur 600000 ms, positions past
        // 570000 ms are not resumed.
        if (dur > 0L && pos > dur * 0.95) return null
        return pos
    }

    /** Persist the playback position for [key]. Sub-30s and finished positions are dropped. */
    fun save(ctx: Context, key: String, pos: Long, dur: Long) {
        // Saving outside the resume window removes any earlier entry, so a finished item no longer
        // offers resume.
        if (pos < 30_000L || (dur > 0L && pos > dur * 0.95)) {
            clear(ctx, key)
            return
        }
        val p = prefs(ctx)
        val ed = p.edit().putString(
            key,
            JSONObject().put("pos", pos).put("dur", dur)
                .put("t", System.currentTimeMillis()).toString(),
        )
        // Cap the store by dropping the least recently touched entries.
        val all = p.all
        if (all.size > MAX) {
            // Entries whose "t" can't be read sort as 0 and are evicted first; eviction removes
            // the oldest all.size - MAX keys, never [key], which the put replaces.
            all.entries.filter { it.key != key }.sortedBy {
                runCatching { JSONObject(it.value as String).optLong("t") }.getOrDefault(0L)
            }.take(all.size - MAX).forEach { ed.remove(it.key) }
        }
        ed.apply()
    }

    fun clear(ctx: Context, key: String) {
        prefs(ctx).edit().remove(key).apply()
    }

    /** Watched fraction 0f..1f for [key]. */
    fun fraction(ctx: Context, key: String): Float? {
        // Goes through get, so a fraction exists only inside the resume window.
        val pos = get(ctx, key) ?: return null
        val raw = prefs(ctx).getString(key, null) ?: return null
        val dur = runCatching { JSONObject(raw).optLong("dur") }.getOrDefault(0L)
        return if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else null
    }

    /** Last-watched epoch millis for [key] (0 if none). */
    fun time(ctx: Context, key: String): Long {
        val raw = prefs(ctx).getString(key, null) ?: return 0L
        return runCatching { JSONObject(raw).optLong("t") }.getOrDefault(0L)
    }

    private const val MAX = 300

    /** Format ms as m:ss or h:mm:ss. */
    fun format(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // For 3725000 ms this gives 1:02:05; for 125000 ms, 2:05.
        return if (s >= 3600) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(s / 60, sec)
    }
}
