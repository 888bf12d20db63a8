package com.evroren.ott.data

import android.content.Context
import android.content.SharedPreferences

/** Per-channel usage sense: how often has the user actually tuned this live channel
 * (accidental re-zap inside the dedupe window doesn't count) and when was the last
 * real tune. Single pref string per channel key "count|lastMs". */
object ChannelStats {
    private const val GAP = 30 * 60 * 1000L  // a re-tune within 30min isn't a separate "use"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(Profiles.prefsName("channel_stats"), Context.MODE_PRIVATE)

    fun note(ctx: Context, item: MediaItem) {
        if (!item.isLive) return
        val now = System.currentTimeMillis()
        val (count, last) = get(ctx, item.key)
        // The timestamp is rewritten on every tune, so steady re-zapping keeps extending the
        // window; an unseen key has last 0 and always counts.
        val newCount = if (now - last >= GAP) count + 1 else count
        prefs(ctx).edit().putString(item.key, "$newCount|$now").apply()
    }

    fun get(ctx: Context, key: String): Pair<Int, Long> {
        val v = prefs(ctx).getString(key, null) ?: return 0 to 0L
        val p = v.split('|')
        // Malformed or partial stored values fall back to zero per field.
        return (p.getOrNull(0)?.toIntOrNull() ?: 0) to (p.getOrNull(1)?.toLongOrNull() ?: 0L)
    }
}
