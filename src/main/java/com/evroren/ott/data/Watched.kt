package com.evroren.ott.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-profile "this title is fully watched" set. When a title is marked
 * watched we also clear its resume position so a stale "continue" entry
 * can't linger.
 *
 * Stored as a key→markedAtMillis map per profile.
 */
object Watched {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(Profiles.prefsName("watched"), Context.MODE_PRIVATE)

    /**
     * Presence of the key alone means watched, which is why time() can use 0 for unwatched titles.
     */
    fun isWatched(ctx: Context, key: String): Boolean = prefs(ctx).contains(key)

    /** When [key] was marked watched, epoch millis — or 0 if it isn't. */
    fun time(ctx: Context, key: String): Long = prefs(ctx).getLong(key, 0L)

    fun mark(ctx: Context, key: String, watched: Boolean) {
        if (watched) {
            prefs(ctx).edit().putLong(key, System.currentTimeMillis()).apply()
            // Unmarking later does not bring the cleared resume position back.
            Positions.clear(ctx, key)
        } else {
            prefs(ctx).edit().remove(key).apply()
        }
    }
}
