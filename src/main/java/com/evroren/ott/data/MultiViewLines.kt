package com.evroren.ott.data

import android.content.Context

/**
 * Optional per-slot line overrides for Multi-View, stored as user/pass pairs
 * keyed by slot.
 */
object MultiViewLines {
    const val MAX = 3
    data class Line(val user: String, val pass: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("multiview_lines", Context.MODE_PRIVATE)

    /** The saved line override for [slot], or null if none (or a blank user) is stored. */
    fun get(ctx: Context, slot: Int): Line? {
        val p = prefs(ctx)
        /**
         * A blank user counts as no override, even if a password is stored for that slot.
         */
        val u = p.getString("u$slot", null)?.takeIf { it.isNotBlank() } ?: return null
        /**
         * A missing password becomes "", never null.
         */
        return Line(u, p.getString("p$slot", "") ?: "")
    }

    fun set(ctx: Context, slot: Int, line: Line) {
        // apply() writes to disk asynchronously, but get() sees the new values at once.
        prefs(ctx).edit().putString("u$slot", line.user).putString("p$slot", line.pass).apply()
    }

    /** Remove [slot]'s override. */
    fun remove(ctx: Context, slot: Int) {
        prefs(ctx).edit().remove("u$slot").remove("p$slot").apply()
    }

    /** How many slots have their own line. */
    fun count(ctx: Context): Int = (0 until MAX).count { get(ctx, it) != null }

    /** Remove every stored line. */
    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
