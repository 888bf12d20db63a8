package com.evroren.ott.data

import android.content.Context
import android.content.SharedPreferences

/**
 * User-tunable settings. The remote config can preset a value (settingDefaults) and lock a key
 * (lockedSettings): a locked key with a valid preset ignores any local change, while an unlocked
 * preset is only a starting value the user may still change.
 */
object AppSettings {
    private var app: Context? = null
    private const val HOUR = 3_600_000L

    fun isLocked(key: String): Boolean = RemoteConfig.current.lockedSettings.contains(key)
    private fun panel(key: String): String? = RemoteConfig.current.settingDefaults[key]

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun readInt(ctx: Context, key: String, builtin: Int, allowed: List<Int>? = null): Int {
        val v = panel(key)?.toIntOrNull()
        return when {
            // Order of precedence: a locked preset that is valid, then a locally stored value,
            // then a valid unlocked preset, then the built-in value. A locked key whose preset is
            // missing, non-numeric or outside allowed falls through to the local value.
            isLocked(key) && v != null && (allowed == null || v in allowed) -> v
            // The stored value is returned as written and is not checked against allowed.
            prefs(ctx).contains(key) -> prefs(ctx).getInt(key, builtin)
            v != null && (allowed == null || v in allowed) -> v
            else -> builtin
        }
    }

    private fun readString(
        ctx: Context,
        key: String,
        builtin: String,
        allowed: List<String>? = null,
    ): String {
        val v = panel(key)
        return when {
            isLocked(key) && !v.isNullOrBlank() && (allowed == null || v in allowed) -> v
            prefs(ctx).contains(key) -> prefs(ctx).getString(key, builtin) ?: builtin
            !v.isNullOrBlank() && (allowed == null || v in allowed) -> v
            else -> builtin
        }
    }

    private fun readBool(ctx: Context, key: String, builtin: Boolean): Boolean {
        // Any preset other than "1", "true" or "on" (case-insensitive) reads as false rather than
        // as absent, so a locked boolean preset always wins.
        val v = panel(key)?.let { it == "1" || it.equals("true", true) || it.equals("on", true) }
        return when {
            isLocked(key) && v != null -> v
            prefs(ctx).contains(key) -> prefs(ctx).getBoolean(key, builtin)
            v != null -> v
            else -> builtin
        }
    }

    /** Remembers the application context and applies the content cache age. */
    fun load(ctx: Context) {
        app = ctx.applicationContext
        // The Int hours are widened to Long before multiplying, for example 12 × 3,600,000 =
        // 43,200,000 ms.
        ContentCache.maxAgeMs = contentHours(ctx) * HOUR
    }

    // ── Refresh timers (stored in hours) ──

    val CONTENT_CHOICES = listOf(4, 8, 12, 24)
    fun contentHours(ctx: Context): Int = readInt(ctx, "content_hours", 12, CONTENT_CHOICES)
    fun setContentHours(ctx: Context, h: Int) {
        prefs(ctx).edit().putInt("content_hours", h).apply()
        // This reads the value back through contentHours rather than using h, so a valid locked
        // preset still sets the cache age even after a local change.
        ContentCache.maxAgeMs = contentHours(ctx) * HOUR
    }

    val EPG_CHOICES = listOf(0, 4, 8, 12, 24) // 0 = only when the app opens
    fun epgHours(ctx: Context): Int = readInt(ctx, "epg_hours", 0, EPG_CHOICES)
    fun setEpgHours(ctx: Context, h: Int) {
        prefs(ctx).edit().putInt("epg_hours", h).apply()
    }

    // How many days of listings to fetch.
    val EPG_DAYS = listOf(1, 2, 3, 5, 7)
    fun epgDays(ctx: Context): Int = readInt(ctx, "epg_days", 2, EPG_DAYS)
    fun setEpgDays(ctx: Context, d: Int) {
        // Clearing last_epg makes the guide stale so the new window gets fetched.
        prefs(ctx).edit().putInt("epg_days", d).remove("last_epg").apply()
    }

    // ── Live stream format (auto / HLS / MPEG-TS) ──
    val LIVE_FORMATS = listOf(
        "auto" to "Automatic",
        "m3u8" to "HLS",
        "ts" to "MPEG-TS",
    )

    /**
     * Before load has stored a context, this is always "ts".
     */
    val liveFormat: String
        get() = app?.let {
            readString(it, "live_format", "ts", LIVE_FORMATS.map { x -> x.first })
        } ?: "ts"

    fun setLiveFormat(ctx: Context, f: String) {
        prefs(ctx).edit().putString("live_format", f).apply()
    }

    /**
     * Any value not in LIVE_FORMATS is labelled "MPEG-TS".
     */
    fun liveFormatLabel(): String = LIVE_FORMATS.firstOrNull { it.first == liveFormat }?.second ?: "MPEG-TS"

    // ── Home layout ──
    val HOME_LAYOUTS = listOf("modern" to "Modern", "legacy" to "Legacy")
    fun homeLayout(ctx: Context): String =
        readString(ctx, "home_layout", "modern", HOME_LAYOUTS.map { it.first })
    fun setHomeLayout(ctx: Context, v: String) {
        prefs(ctx).edit().putString("home_layout", v).apply()
    }
    fun isModernHome(ctx: Context): Boolean = homeLayout(ctx) == "modern"

    // ── Live row ordering ──
    // "most" = most watched, "recent" = recently watched.
    val LIVE_ROW_ORDERS = listOf("most" to "Most watched", "recent" to "Recently watched")
    fun liveRowOrder(ctx: Context): String =
        readString(ctx, "live_row_order", "most", LIVE_ROW_ORDERS.map { it.first })
    fun setLiveRowOrder(ctx: Context, v: String) {
        prefs(ctx).edit().putString("live_row_order", v).apply()
    }

    // ── Buffer size, stored as an index into BUFFER_LABELS ──
    val BUFFER_LABELS = listOf("None", "Very small", "Small", "Medium", "Large", "Very large")
    /**
     * The default of 3 is "Medium", and allowed covers every index of BUFFER_LABELS.
     */
    fun bufferIndex(ctx: Context): Int = readInt(ctx, "buffer", 3, (0..BUFFER_LABELS.lastIndex).toList())
    fun setBufferIndex(ctx: Context, i: Int) {
        prefs(ctx).edit().putInt("buffer", i).apply()
    }

    // ── Audio passthrough ──
    val PASSTHROUGH = listOf(
        "auto" to "Automatic",
        "on" to "Always on",
        "off" to "Off (decode on this device)",
    )
    fun passthrough(ctx: Context): String =
        readString(ctx, "passthrough", "auto", PASSTHROUGH.map { it.first })
    fun setPassthrough(ctx: Context, v: String) {
        prefs(ctx).edit().putString("passthrough", v).apply()
    }

    // ── Match frame rate ──
    fun matchFrameRate(ctx: Context): Boolean = readBool(ctx, "match_frame_rate", false)
    fun setMatchFrameRate(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("match_frame_rate", on).apply()
    }

    // ── Start up ──
    val START_SCREENS = listOf(
        "home" to "Home",
        "guide" to "TV Guide",
        "live" to "Live TV",
    )
    fun startScreen(ctx: Context): String =
        readString(ctx, "start_screen", "home", START_SCREENS.map { it.first })
    fun setStartScreen(ctx: Context, v: String) {
        prefs(ctx).edit().putString("start_screen", v).apply()
    }
    fun autostartBoot(ctx: Context): Boolean = readBool(ctx, "autostart_boot", false)
    fun setAutostartBoot(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("autostart_boot", on).apply()
    }
    fun autostartWake(ctx: Context): Boolean = readBool(ctx, "autostart_wake", false)
    fun setAutostartWake(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("autostart_wake", on).apply()
    }
    // Start playing the last channel. Off by default.
    fun startWithLastChannel(ctx: Context): Boolean = readBool(ctx, "autoplay_last", false)
    fun setStartWithLastChannel(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("autoplay_last", on).apply()
    }

    // ── Per-content-type player ──
    // "builtin" unless another choice has been stored for that kind.
    fun player(ctx: Context, kind: String): String = readString(ctx, "player_$kind", "builtin")
    /**
     * Each kind gets its own "player_<kind>" key. Reads have no allowed list, so any non-blank
     * preset is accepted.
     */
    fun setPlayer(ctx: Context, kind: String, choice: String) {
        prefs(ctx).edit().putString("player_$kind", choice).apply()
    }

    // ── Refresh tracking ──
    fun lastContent(ctx: Context): Long = prefs(ctx).getLong("last_content", 0L)
    fun lastEpg(ctx: Context): Long = prefs(ctx).getLong("last_epg", 0L)

    /** Programme count stored by the last guide refresh. */
    fun epgCount(ctx: Context): Int = prefs(ctx).getInt("epg_count", 0)

    fun markContent(ctx: Context) =
        prefs(ctx).edit().putLong("last_content", System.currentTimeMillis()).apply()

    /**
     * The timestamp and count are written in one edit, so they are applied together.
     */
    fun markEpg(ctx: Context, count: Int) =
        prefs(ctx).edit().putLong("last_epg", System.currentTimeMillis()).putInt("epg_count", count).apply()

    /**
     * With last_content absent the time reads as 0, so the content counts as stale for any chosen
     * hours.
     */
    fun contentStale(ctx: Context) =
        System.currentTimeMillis() - lastContent(ctx) > contentHours(ctx) * HOUR

    fun epgStale(ctx: Context): Boolean {
        val h = epgHours(ctx)
        // h==0 means "only when the app opens"; for the age check it counts as one hour.
        val maxAge = (if (h == 0) 1 else h) * HOUR
        // After resetTimes or setEpgDays, lastEpg is 0 and the guide is always stale.
        return System.currentTimeMillis() - lastEpg(ctx) > maxAge
    }

    fun resetTimes(ctx: Context) =
        prefs(ctx).edit().remove("last_content").remove("last_epg").remove("epg_count").apply()

    /** Makes the content stale so the next check refreshes it. */
    fun resetContentTime(ctx: Context) {
        prefs(ctx).edit().remove("last_content").apply()
    }

    /**
     * For example, 8 gives "every 8 hours".
     */
    fun label(hours: Int) = if (hours == 0) "when the app opens" else "every $hours hours"
}
