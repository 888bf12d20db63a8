package com.evroren.ott.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

// Whole-file cache for fetched content.
//  * a fresh file is served without fetching; a stale one is kept as the last-good fallback and
//    only replaced by a complete fetch (written to .tmp and renamed)
//  * [text] entries are capped by count: past 600 files the oldest 150 are deleted
object ContentCache {
    private var dir: File? = null
    private var infoDir: File? = null   // ملفّ لكلّ مفتاح، حدّ بالعدد لا بالميجابايت
    @Volatile var maxAgeMs = 12L * 3600_000L
    @Volatile var waitForFresh = false

    fun init(ctx: Context) {
        dir = File(ctx.cacheDir, "content").apply { mkdirs() }
        infoDir = File(ctx.cacheDir, "info").apply { mkdirs() }
        maxAgeMs = AppSettings.contentHours(ctx) * 3600_000L
    }

    /**
     * Gives a 40-character hex name, so any key maps to a valid filename.
     */
    private fun hash(key: String) =
        MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun fileFor(key: String, suffix: String = ".json"): File? =
        dir?.let { File(it, hash(key) + suffix) }

    fun isFresh(f: File?) = f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < maxAgeMs

    // تخزين عامّ لنصوص JSON — يُحفظ تحت مفتاح ويُعاد من القرص ما دام أحدث من [maxAge].
    // عند فشل الجلب يُعاد الملفّ القديم إن وُجد، وإلا يُمرَّر الاستثناء.
    suspend fun text(key: String, maxAge: Long = 24L * 3600_000L, fetch: suspend () -> String): String {
        val d = infoDir ?: return fetch()   // لم يُهيَّأ بعد — جلب مباشر
        val f = File(d, hash(key) + ".json")
        // Freshness here uses maxAge (24 h by default), not maxAgeMs.
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < maxAge) {
            runCatching {
                // A return inside runCatching leaves text() at once. If the read fails, control
                // falls through to a new fetch.
                return withContext(Dispatchers.IO) { f.readText() }
            }   // ملف تالف ⇒ يُجلَب من جديد
        }
        // Cancellation is rethrown before the generic catch, so a cancelled fetch never falls back
        // to the stale file.
        try {
            val text = fetch()
            withContext(Dispatchers.IO) {
                // Write and prune failures are ignored and the fetched text is still returned.
                // With 601 files, the oldest 150 are deleted and 451 stay.
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeText(text)
                    // The entry is replaced only after the whole text is written, so the old file
                    // survives a failed write.
                    tmp.renameTo(f)
                    // حدّ التخزين: لا تتجاوز مئات الملفّات — يُحذف الأقدم (LRU بسيط)
                    d.listFiles()?.takeIf { it.size > 600 }?.sortedBy { it.lastModified() }
                        ?.take(150)?.forEach { old -> old.delete() }
                }
            }
            return text
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // The old file is served whatever its age.
            if (f.exists()) return withContext(Dispatchers.IO) { f.readText() }
            throw e
        }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) {
            dir?.listFiles()?.forEach { it.delete() }
            infoDir?.listFiles()?.forEach { it.delete() }
        }
    }
}
