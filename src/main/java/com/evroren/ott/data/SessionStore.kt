/*
 * Persists a SavedLogin as string keys in the private "session" preferences file, and reads or
 * wipes it.
 */
package com.evroren.ott.data

import android.content.Context
import android.content.SharedPreferences

object SessionStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * apply updates memory at once but writes to disk asynchronously.
     */
    fun save(ctx: Context, s: SavedLogin) = prefs(ctx).edit()
        .putString("type", s.type).putString("server", s.server)
        .putString("user", s.user).putString("pass", s.pass)
        .putString("m3u", s.m3u).putString("format", s.format).apply()

    fun load(ctx: Context): SavedLogin? {
        val p = prefs(ctx)
        // Only type decides whether a session exists; without it load returns null even if other
        // keys remain.
        val type = p.getString("type", null) ?: return null
        return SavedLogin(
            type,
            p.getString("server", "") ?: "",
            p.getString("user", "") ?: "",
            p.getString("pass", "") ?: "",
            p.getString("m3u", "") ?: "",
            // a missing or blank format falls back to m3u8
            (p.getString("format", "") ?: "").ifBlank { "m3u8" },
        )
    }

    /**
     * Removes every key, so load then returns null.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
