package com.evroren.ott.data

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// Periodically reports that this live session is on screen while the app is in the foreground.
object Heartbeat {

    // While the app is at the front, report every minute.
    private val EVERY_MS = 60_000L

    // After full background and return, keep the same live session only if we left
    // no longer than this.
    private val NEW_SESSION_AFTER_MS = 10 * 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    // Random id for the current live session; renewed after a long absence or a reset.
    private var sessionId: String? = null

    // Number of screens currently shown. Several visible screens share one beat loop.
    private var visible = 0

    val onScreen: Boolean get() = visible > 0

    /**
     * Created once and stored, so every beat from this install carries the same id.
     */
    private fun installId(ctx: Context): String {
        val p = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)
        return p.getString("install_id", null) ?: UUID.randomUUID()
            .toString()
            .also { p.edit().putString("install_id", it).apply() }
    }

    // The channel being watched right now.
    @Volatile
    var watching: String = ""

    /**
     * Each call must be matched by one screenHidden; a second screen joining a running loop only
     * adds to the count.
     */
    fun screenShown(ctx: Context) {
        visible++
        if (visible > 1 && job?.isActive == true) return

        val now = System.currentTimeMillis()
        // leftAt > 0 means a screen was hidden since the last start, so a fresh session is never
        // judged by a stale time.
        if (sessionId == null || (leftAt > 0 && now - leftAt > NEW_SESSION_AFTER_MS)) {
            sessionId = UUID.randomUUID().toString()
        }
        leftAt = 0L

        // The application context keeps the loop from holding on to a screen.
        val ctxApp = ctx.applicationContext
        // Clears any loop still around from before, so there is never more than one.
        job?.cancel()
        job = scope.launch {
            // The first beat goes out at once on show, then once a minute.
            while (isActive) {
                send(ctxApp)
                delay(EVERY_MS)
            }
        }
    }

    fun screenHidden() {
        // Extra hidden calls clamp at zero, so the count never goes negative.
        if (visible <= 1) {
            visible = 0
            leftAt = System.currentTimeMillis()
            job?.cancel()
            job = null
        } else {
            visible--
        }
    }

    /**
     * The loop is not stopped; beats are skipped until screenShown next starts it with a new id.
     */
    fun reset() { sessionId = null; watching = "" }

    // When the last screen left — used to tell a quick return (keep the session) from a
    // long absence (start a new one).
    private var leftAt = 0L

    // Best effort; a failed beat is ignored and the next one tries again.
    private suspend fun send(ctx: Context) {
        if (!RemoteConfig.current.heartbeatEnabled) return
        val s = SessionStore.load(ctx) ?: return
        val sid = sessionId ?: return
        // Profile is best effort; an empty name is sent if it can't be read.
        val profile = runCatching { Profiles.current(ctx).name }.getOrDefault("")
        val body = JSONObject()
            .put("session", sid)
            .put("install", installId(ctx))
            // Playlist logins send a fixed label instead of the account name.
            .put("user", if (s.type == "m3u") "Playlist login" else s.user.take(80))
            .put("profile", profile.take(40))
            .put("app", com.evroren.ott.BuildConfig.VERSION_NAME)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            .put("android", Build.VERSION.RELEASE)
            .put("watching", watching.take(120))
            .toString()
        runCatching {
            // Endpoint lives next to the remote config file.
            val url = com.evroren.ott.BuildConfig.CONFIG_URL
                .substringBeforeLast('/') + "/heartbeat.php"
            Http.postJson(url, body)
        }
    }
}
