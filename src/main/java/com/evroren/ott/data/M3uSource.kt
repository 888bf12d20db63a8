package com.evroren.ott.data

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A raw M3U playlist, with each entry's group used as its category.
 */
class M3uSource(private val url: String, private val store: EpgStore? = null) : ContentSource {

    private val mutex = Mutex()
    private var playlist: M3uPlaylist? = null
    private var loadedAt = 0L

    /**
     * The mutex makes concurrent callers wait for a single load instead of each downloading.
     */
    private suspend fun entries(): List<M3uEntry> = mutex.withLock {
        val now = System.currentTimeMillis()
        val fresh = playlist?.takeIf { now - loadedAt < ContentCache.maxAgeMs }
        if (fresh != null) return@withLock fresh.entries
        val parsed = loadCached()
        // An empty playlist is never stored, so the next call tries loading again.
        if (parsed.entries.isEmpty()) {
            throw IOException("That link isn't a playlist, or the playlist is empty")
        }
        playlist = parsed
        loadedAt = now
        parsed.entries
    }

    /** Loads the playlist and returns the number of its entries. */
    suspend fun validate(): Int = entries().size

    /**
     * Stays false until entries() has loaded a playlist, and again after clearMemory().
     */
    override val supportsEpg get() = playlist?.epgUrl != null
    override fun epgDownloadUrl() = playlist?.epgUrl

    override fun clearMemory() {
        playlist = null
    }

    override suspend fun epg(channel: MediaItem, limit: Int): List<EpgEntry> =
        channel.epgId?.let { id ->
            store?.query(id, System.currentTimeMillis(), limit)
        } ?: emptyList()

    override suspend fun categories(section: Section): List<Category> =
        entries().asSequence()
            .filter { it.section == section }
            .map { it.group }
            .distinct()
            .map { Category(it, it, RemoteConfig.isAdult(it)) }
            .toList()

    override suspend fun items(section: Section, categoryId: String): List<MediaItem> =
        all(section).filter { it.categoryId == categoryId }

    override suspend fun all(section: Section): List<MediaItem> =
        entries().filter { it.section == section }.map {
            MediaItem(
                id = it.url,
                name = it.name,
                logo = it.logo,
                streamUrl = it.url,
                section = section,
                categoryId = it.group,
                num = it.num,
                epgId = it.epgId,
            )
        }

    override suspend fun episodes(series: MediaItem): List<MediaItem> = emptyList()

    /**
     * Load the playlist. A fresh cached copy is parsed from disk. Without a
     * cache file the playlist is streamed from the server and parsed as it
     * arrives. Otherwise it is downloaded to a temp file, which replaces the
     * cached copy only once it has parsed with entries; a failed download
     * falls back to the old cached copy if there is one.
     */
    private suspend fun loadCached(): M3uPlaylist {
        val file = ContentCache.fileFor("m3u|$url")
        if (file != null && ContentCache.isFresh(file)) {
            return withContext(Dispatchers.IO) { file.bufferedReader().use(M3uParser::parse) }
        }
        // With no cache file, the stream is parsed directly and nothing is written to disk.
        if (file == null) return Http.stream(url.trim()) { M3uParser.parse(it) }

        val tmp = File(file.path + ".tmp")
        return try {
            Http.download(url.trim(), tmp) {}
            val parsed = withContext(Dispatchers.IO) { tmp.bufferedReader().use(M3uParser::parse) }
            // An empty parse keeps the previous cache file; the empty result is still returned, so
            // entries() rejects it.
            if (parsed.entries.isNotEmpty()) tmp.renameTo(file) else tmp.delete()
            parsed
        } catch (e: CancellationException) {
            tmp.delete()
            throw e
        } catch (e: Exception) {
            tmp.delete()
            // With no earlier copy to fall back on, the download error propagates.
            if (!file.exists()) throw e
            withContext(Dispatchers.IO) { file.bufferedReader().use(M3uParser::parse) }
        }
    }
}
