package com.evroren.ott.data

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * What is on a channel now, kept until that programme ends so the home rows can ask again on
 * every reload without another guide lookup.
 */
object EpgCache {

    private val onNow = ConcurrentHashMap<String, EpgEntry>()

    /** The programme on [item] at this moment, or null when the guide has none or fails. */
    suspend fun forChannel(ctx: Context, source: ContentSource, item: MediaItem): EpgEntry? {
        val at = System.currentTimeMillis()
        // Keyed by the source too, so another sign-in never sees this one's programmes.
        val key = "${System.identityHashCode(source)}|${item.key}"
        onNow[key]?.takeIf { it.start <= at && it.end > at }?.let { return it }
        val epg = try {
            source.epg(item, 2)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        return epg.firstOrNull { it.start <= at && it.end > at }
            ?.also { onNow[key] = it } ?: run { onNow.remove(key); null }
    }
}
