package com.evroren.ott.data

import android.content.Context
import android.graphics.Color

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-managed app configuration — a JSON file that the app fetches on start, with a cached
 * fallback for offline/first-run cases. Same JSON file doubles as the update manifest.
 *
 * Every field is optional: missing remote values fall back to defaults, so the panel only has to
 * fill in what it wants to control.
 */
object RemoteConfig {

    /** Where the config is fetched from. */
    private val URL = com.evroren.ott.BuildConfig.CONFIG_URL   // empty for offline-only builds

    /** Compiled-in server; empty means none. */
    private const val FALLBACK_SERVER = ""

    private const val PREFS = "remote_config"

    /** Current effective config, set by [load] or [ensure]. */
    @Volatile var current: AppConfig = defaults()
        private set

    /** Compiled-in defaults. */
    private fun defaults(): AppConfig {
        // A blank fallback gives an empty server list, not a list holding "".
        val servers = listOfNotNull(FALLBACK_SERVER.ifBlank { null })
        return AppConfig(
            servers = servers
        )
    }

    /**
     * Once set by load or ensure, ensure stops re-reading the cache, so it cannot overwrite a
     * freshly fetched config.
     */
    private var loaded = false

    /**
     * Fetch the latest config, fall back to the cached copy, fall back to compiled defaults (in
     * precedence order). Returns the now-active config. The HTTP fetch only runs when a [URL] is set.
     */
    suspend fun load(ctx: Context): AppConfig {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var fetched: AppConfig? = null
        if (URL.isNotBlank()) {
            // Cache-buster that changes every minute, so CDN edge caches don't keep serving an old copy.
            try {
                val sep = if (URL.contains('?')) '&' else '?'
                // Minute bucket: every call within the same minute gives the same t, so at most
                // one new cache key is made per minute.
                val live = "$URL${sep}t=${System.currentTimeMillis() / 60000}"
                val json = Http.get(live, true)
                fetched = parse(json)
                // Cache only after parse succeeds, so a bad response never replaces a good cached
                // copy.
                prefs.edit().putString("json", json).apply()   // cache the raw JSON for offline next time
            } catch (e: CancellationException) {
                // Rethrow cancellation so the generic catch below does not swallow coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                // network or parse failure: fall back to the cached copy below
            }
        }
        // Precedence is fresh fetch, then cached JSON, then compiled defaults.
        current = fetched ?: cached(ctx) ?: defaults()
        loaded = true
        // Let AppSettings pick up the new config.
        AppSettings.load(ctx)
        return current
    }

    /** Quick re-hydrate from cache for offline / constructor-time reads (no network). */
    fun ensure(ctx: Context) {
        if (loaded) return
        // A missing or unparseable cache leaves current as it is.
        cached(ctx)?.let { current = it }   // null → keep the compiled defaults baked into `current`
        loaded = true
        AppSettings.load(ctx)   // also covers the offline path
    }

    private fun cached(ctx: Context): AppConfig? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("json", null) ?: return null
        return runCatching { parse(raw) }.getOrNull()
    }

    /**
     * Lenient parser: absent fields fall back to defaults, so the panel can edit one thing and
     * leave everything else untouched, instead of having to send a complete JSON every time.
     */
    fun parse(text: String): AppConfig {
        // Throws on text that is not a JSON object; load catches this and cached() turns it into
        // null.
        val j = JSONObject(text)

        // Helper: lenient string + array readers.
        fun s(key: String): String =
            if (j.isNull(key)) "" else j.optString(key).trim()

        fun list(key: String): List<String> {
            val a = j.optJSONArray(key) ?: return emptyList()
            // Blank entries are dropped, so a list of only blanks counts as empty and servers fall
            // back to defaults.
            return (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
        }

        // servers — non-empty wins over the compiled default
        val servers = list("servers").ifEmpty { defaults().servers }

        // accent_color — "#RRGGBB" / "#AARRGGBB" — missing or unparseable → default
        val accent = try {
            Color.parseColor(s("accent_color"))
        } catch (e: IllegalArgumentException) {
            DEFAULT_ACCENT
        } catch (e: IndexOutOfBoundsException) {   // empty value
            // parseColor fails on an empty string with this exception, not
            // IllegalArgumentException.
            DEFAULT_ACCENT
        }

        // adult_keywords — empty list is intentional (operator turned the filter off); only fall
        // back to the default keywords when the field is absent entirely.
        val adultKw = if (j.has("adult_keywords")) list("adult_keywords") else AppConfig().adultKeywords

        // app_name — running with a blank title in the launcher is never what anyone wants
        val appName = s("app_name").ifBlank { "Crush OTT" }

        // logo_url — append `v=<updated_at letters/digits>` so image caches see a new key
        // whenever the config's update stamp changes.
        val baseLogo = s("logo_url").ifBlank { null }
        // Only letters and digits of updated_at are used, e.g. "r-7" gives v=r7. It is appended
        // with "?" or, if the URL already has a query, "&".
        val logo = baseLogo?.let { url ->
            val rev = s("updated_at").filter { it.isLetterOrDigit() }.ifEmpty { null }
            if (rev == null) url else "$url${if (url.contains('?')) "&" else "?"}v=$rev"
        }

        // expiry_warn_days is clamped to 0..60, e.g. 90 becomes 60 and -3 becomes 0.
        return AppConfig(
            appName          = appName,
            servers          = servers,
            logoUrl          = logo,
            accentColor      = accent,
            announcement     = s("announcement"),
            maintenance      = j.optBoolean("maintenance", false),
            maintenanceMessage = s("maintenance_message"),
            latestVersionCode = j.optInt("latest_version_code", 0),
            latestVersionName = s("latest_version_name"),
            updateUrl        = s("update_url").ifBlank { null },
            forceUpdate      = j.optBoolean("force_update", false),
            supportMessage   = s("support_message"),
            adultKeywords      = adultKw,
            // Default true: absent/blank keeps users able to switch playlists.
            allowPlaylistLogin = j.optBoolean("allow_playlist_login", true),
            settingDefaults  = j.optJSONObject("app_defaults")?.let { obj ->
                obj.keys().asSequence().associate { k -> k to (obj.opt(k)?.toString() ?: "") }
            }.orEmpty(),
            lockedSettings   = list("locked_settings").toSet(),
            popupId          = s("popup_id"),
            popupTitle       = s("popup_title"),
            popupMessage     = s("popup_message"),
            popupEveryStart  = j.optBoolean("popup_every_start", false),
            popupUntil       = s("popup_until"),
            renewUrl         = s("renew_url"),
            expiryWarnDays   = j.optInt("expiry_warn_days", 7).coerceIn(0, 60),
            reportsEnabled   = j.optBoolean("reports_enabled", true),
            heartbeatEnabled = j.optBoolean("heartbeat_enabled", true),
        )
    }

    fun isAdult(name: String?): Boolean {
        val kw = current.adultKeywords
        // A null name is never adult. Blank keywords are skipped so they never flag a name.
        return name != null && kw.any { !it.isBlank() && name.contains(it, ignoreCase = true) }
    }
}

/** Default accent colour (ARGB). */
val DEFAULT_ACCENT: Int = 0xFF1E4C9A.toInt()
