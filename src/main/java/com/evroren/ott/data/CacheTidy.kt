package com.evroren.ott.data

import android.content.Context
import java.io.File

/**
 * Housekeeping for the on-device caches, run on a low-priority background thread.
 *
 * • Staged downloads under the external "updates" folder are always removed.
 * • The rest runs at most once a day: for xtream logins any .json under cacheDir/content/ is
 *   removed regardless of age; temp files (.tmp/.raw) go after an hour and other entries after
 *   14 days.
 * • The info cache (cacheDir/info) is aged out the same way and then size-capped, removing the
 *   least recently modified files first.
 */
object CacheTidy {
    private const val DAY = 86_400_000L
    private const val UNUSED = 14 * DAY

    fun run(ctx: Context) {
        Thread {
            // A failure anywhere is swallowed. "last" is then not written, so the next run tries
            // again.
            runCatching { tidy(ctx.applicationContext) }
        }.apply {
            priority = Thread.MIN_PRIORITY
            name = "cache-tidy"
            start()
        }
    }

    private fun tidy(ctx: Context) {
        ctx.getExternalFilesDir("updates")?.listFiles()?.forEach { it.deleteRecursively() }

        val prefs = ctx.getSharedPreferences("cache_tidy", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // This daily gate comes after the updates cleanup, so staged downloads are removed on
        // every run.
        if (now - prefs.getLong("last", 0L) < DAY) return

        val xtream = SessionStore.load(ctx)?.type == "xtream"
        val dir = File(ctx.cacheDir, "content")
        val info = File(ctx.cacheDir, "info")
        (dir.listFiles() ?: emptyArray()).forEach { f ->
            val age = now - f.lastModified()
            // Temp files are removed once they are older than an hour.
            val temp = f.name.endsWith(".tmp") || f.name.endsWith(".raw")
            when {
                // DAY / 24 = 3,600,000 ms, which is one hour.
                temp -> if (age > DAY / 24) f.delete()
                // Temp files are matched first, so an xtream ".tmp" file still waits an hour
                // before it is removed.
                xtream && f.name.endsWith(".json") -> f.delete()
                age > UNUSED -> f.delete()
            }
        }
        (info.listFiles() ?: emptyArray()).forEach { f ->
            val age = now - f.lastModified()
            when {
                f.name.endsWith(".tmp") -> if (age > DAY / 24) f.delete()
                age > UNUSED -> f.delete()
            }
        }
        // The whole image_cache folder is deleted on each daily pass.
        File(ctx.cacheDir, "image_cache").takeIf { it.exists() }?.deleteRecursively()

        // Size-cap the info cache (oldest modified first out).
        val files = info.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }.orEmpty()
        var total = files.sumOf { it.length() }
        for (f in files) {
            // For example, 70 MiB of files with the 60 MiB cap removes the oldest files until the
            // total is at most 62,914,560 bytes.
            if (total <= INFO_CAP_BYTES) break
            total -= f.length()
            f.delete()
        }

        prefs.edit().putLong("last", now).apply()
    }

    /** Size cap for the info cache. */
    private const val INFO_CAP_BYTES = 60L * 1024 * 1024
}
