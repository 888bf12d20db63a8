package com.evroren.ott.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/** Parental PIN gate. We store only a SHA-256 of the PIN (never the PIN itself). */
object Parental {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("parental", Context.MODE_PRIVATE)

    private fun hash(pin: String): String {
        // The fixed prefix is part of every stored hash; changing it makes every saved PIN fail
        // check().
        val bytes = MessageDigest.getInstance("SHA-256").digest(("crush-ott:$pin").toByteArray())
        // check() compares strings, so this exact lowercase hex form must stay the same.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun enabled(ctx: Context): Boolean = prefs(ctx).getString("pin", null) != null

    // Session-only unlock of adult content (kept in memory only).
    // hidesAdult: true = a PIN is set and adult content has NOT been unlocked
    // this session, i.e. adult content should be hidden right now.
    var unlockedThisSession = false
    fun hidesAdult(ctx: Context): Boolean = enabled(ctx) && !unlockedThisSession

    fun setPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString("pin", hash(pin)).apply()
        unlockedThisSession = false   // changing/creating the PIN re-locks adult content
    }
    /**
     * This only compares hashes; it never sets unlockedThisSession. With no PIN stored it returns
     * false.
     */
    fun check(ctx: Context, pin: String): Boolean =
        prefs(ctx).getString("pin", null) == hash(pin)

    fun disable(ctx: Context) {
        prefs(ctx).edit().remove("pin").apply()
        // Resetting here means a PIN set later starts out locked.
        unlockedThisSession = false
    }
}
