package com.evroren.ott.data

import android.content.Context
import java.util.concurrent.CancellationException

// ─────────────────────────────────────────────────────────────────────
//  SESSION HOLDER
//
//  `current` is the active ContentSource. Null = nobody logged in.
//  `account` is the account info returned by the last successful login.
// ─────────────────────────────────────────────────────────────────────

object Sources {
    /** The currently-active source, or null when nobody is logged in. */
    var current: ContentSource? = null

    /** Account info from the last successful Xtream login, or null. */
    var account: AccountInfo? = null

    /**
     * Strict connect for the login UI: try each distinct candidate origin in
     * order and only keep a source that truly authenticated. Wrong credentials
     * surface immediately; other failures move on to the next origin.
     */
    suspend fun connectXtream(ctx: Context, servers: List<String>, user: String, pass: String) {
        if (servers.isEmpty()) throw IllegalArgumentException(
            "No server address is set up yet. Contact support."
        )
        var lastError: Exception? = null
        // Duplicate addresses are tried once, in the order they first appear.
        for (server in servers.distinct()) {
            try {
                val src = XtreamSource(server, user, pass, store = EpgStore.get(ctx))
                val info = src.authenticate()
                // The login is saved only after authenticate() returns, so a failing origin never
                // overwrites a previously saved session.
                SessionStore.save(
                    ctx,
                    SavedLogin("xtream", server, user, pass, "", info.outputFormat)
                )
                current = src
                account = info
                return
            } catch (e: CancellationException) {
                // Must be caught before the generic Exception handler; otherwise a cancelled
                // coroutine would be swallowed and the loop would move on to the next server.
                throw e
            } catch (e: AuthException) {
                throw e                       // wrong credentials → surface verbatim
            } catch (e: Exception) {
                lastError = e                 // dead/blocking origin → try the next
            }
        }
        throw lastError ?: IllegalStateException("Couldn't reach the server")
    }

    /**
     * Restore a source on cold start. Reads the saved login from
     * SessionStore and constructs the matching source.
     * Null if there's no saved login or the type is unknown.
     */
    fun restore(ctx: Context): ContentSource? {
        // An in-memory source from this process wins over the saved login.
        current?.let { return it }
        val login = SessionStore.load(ctx) ?: return null
        val src: ContentSource? = when (login.type) {
            "xtream" -> XtreamSource(
                login.server, login.user, login.pass, login.format, EpgStore.get(ctx)
            )
            "m3u"    -> M3uSource(login.m3u, EpgStore.get(ctx))
            else     -> null
        }
        // An unknown saved type leaves current null and returns null.
        current = src
        return src
    }

    /** Wipe the saved session, cached content, and the in-memory source. */
    fun signOut(ctx: Context) {
        current = null
        account = null
        SessionStore.clear(ctx)
        DataRefresher.wipe(ctx)
    }
}
