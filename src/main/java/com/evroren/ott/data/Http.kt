package com.evroren.ott.data

import com.evroren.ott.BuildConfig
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Plain HTTP over HttpURLConnection. Every call moves itself to Dispatchers.IO, so callers on Main
 * need no switch. A failed connection or an answer outside 2xx throws an IOException whose message
 * names the host, never the full URL (it carries the credentials).
 */
object Http {

    /**
     * The body of [url] as text. [quick] is for the calls a user waits on at start and that have a
     * fallback (the config fetch falls back to its cached copy, the sign-in check to the next
     * server): they give up after a few seconds instead of the usual 15 s connect / 30 s read.
     */
    suspend fun get(url: String, quick: Boolean = false): String = withContext(Dispatchers.IO) {
        val c = connect(url, quick)
        try {
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Hands the body of [url] to [read] as it arrives, without holding it all in memory. */
    suspend fun <T> stream(url: String, read: (BufferedReader) -> T): T = withContext(Dispatchers.IO) {
        val c = connect(url)
        try {
            c.inputStream.bufferedReader().use(read)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Saves the body of [url] to [dest]. [progress] gets 0..100 as the share of the announced
     * length grows, or a negative value once when the server announces none.
     */
    suspend fun download(url: String, dest: File, progress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        val c = connect(url)
        try {
            val length = c.contentLengthLong
            var done = 0L
            var last = Int.MIN_VALUE
            c.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val pct = if (length > 0) (done * 100 / length).toInt().coerceIn(0, 100) else -1
                        if (pct != last) { last = pct; progress(pct) }
                        // Stops a download whose screen has gone.
                        ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    /** POSTs [body] as JSON and returns the answer's status code, whatever it is. */
    suspend fun postJson(url: String, body: String): Int = withContext(Dispatchers.IO) {
        val c = open(url, false, mapOf("Content-Type" to "application/json; charset=utf-8"))
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            val bytes = body.toByteArray(Charsets.UTF_8)
            c.setFixedLengthStreamingMode(bytes.size)
            reach(url) {
                c.outputStream.use { it.write(bytes) }
                c.responseCode
            }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Sends [headers] (validators such as If-None-Match) and, unless the server answers 304 (then
     * null), hands [read] the raw body (still gzipped if the server sent it so), its announced
     * length (-1 if none), and the answer's ETag and Last-Modified.
     */
    suspend fun <T> openStreamIfChanged(
        url: String,
        headers: Map<String, String>,
        read: (InputStream, Long, String?, String?) -> T,
    ): T? = withContext(Dispatchers.IO) {
        val c = connect(url, false, headers, notModifiedOk = true)
        try {
            if (c.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) null
            else c.inputStream.use {
                read(it, c.contentLengthLong, c.getHeaderField("ETag"), c.getHeaderField("Last-Modified"))
            }
        } finally {
            c.disconnect()
        }
    }

    private fun open(url: String, quick: Boolean, headers: Map<String, String>): HttpURLConnection {
        val c = reach(url) { URL(url).openConnection() as HttpURLConnection }
        c.connectTimeout = if (quick) 6_000 else 15_000
        c.readTimeout = if (quick) 10_000 else 30_000
        c.setRequestProperty("User-Agent", BuildConfig.USER_AGENT)
        for ((k, v) in headers) c.setRequestProperty(k, v)
        return c
    }

    /**
     * A GET that has answered 2xx (or 304 when [notModifiedOk]). Redirects are followed across
     * http and https too, which HttpURLConnection does not do by itself.
     */
    private fun connect(
        url: String,
        quick: Boolean = false,
        headers: Map<String, String> = emptyMap(),
        notModifiedOk: Boolean = false,
    ): HttpURLConnection {
        var target = url
        repeat(5) {
            val c = open(target, quick, headers)
            val code = reach(target) { c.responseCode }
            val next = c.getHeaderField("Location")
            when {
                code in 200..299 || (notModifiedOk && code == HttpURLConnection.HTTP_NOT_MODIFIED) -> return c
                code in 300..399 && next != null -> {
                    c.disconnect()
                    target = URL(URL(target), next).toString()
                }
                else -> {
                    val reason = c.responseMessage?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                    c.disconnect()
                    throw IOException("${hostOf(target)} answered with error $code$reason")
                }
            }
        }
        throw IOException("${hostOf(url)} redirected too many times")
    }

    /** Runs [block], turning a connection failure into a message a user can read. */
    private inline fun <T> reach(url: String, block: () -> T): T = try {
        block()
    } catch (e: java.net.MalformedURLException) {
        throw IOException("That address isn't valid", e)
    } catch (e: IOException) {
        throw IOException("Couldn't reach ${hostOf(url)}: ${e.message ?: e.javaClass.simpleName}", e)
    } catch (e: IllegalArgumentException) {
        throw IOException("That address isn't valid", e)
    }

    private fun hostOf(url: String): String =
        runCatching { URL(url).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: "The server"
}

// Normalize a server host: ensure scheme, strip trailing slash / accidental endpoint.
fun normalizeServer(raw: String): String {
    var s = raw.trim().trimEnd('/')
    // The trailing slash is already gone, so "host/player_api.php/" also reduces.
    if (s.endsWith("/player_api.php")) s = s.removeSuffix("/player_api.php")
    if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
    return s
}
