/*
 * Loads details for a browse item in a coroutine, condenses series or movie info into one Info,
 * caches it by item key and fills the side panel. Cancelling the returned Job during the delay
 * skips the fetch.
 */
package com.evroren.ott.ui

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evroren.ott.data.MediaItem
import com.evroren.ott.ui.BrowseActivity.Info
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Fetch (and cache) the metadata for [item] and fill the side panel if it's still the selected one. */
internal fun BrowseActivity.showInfo(item: MediaItem, pos: Int, backdrop: ImageView, meta: TextView, plot: TextView, rating: TextView): Job {
    return lifecycleScope.launch {
        delay(350)   // debounce fast scrolling
        // Any failure other than cancellation yields a blank Info, shown as an empty panel.
        val info = try {
            // Series meta joins year, season count and genre and skips blanks, e.g. 2019  •  1
            // season  •  Drama.
            if (item.isSeries) {
                val d = source.seriesInfo(item)
                if (d == null) Info(null, "", "", "", "")
                else Info(d.backdrop ?: d.cover, d.rating,
                    listOf(d.year, if (d.seasons.isNotEmpty()) "${d.seasons.size} season${if (d.seasons.size == 1) "" else "s"}" else "", d.genre)
                        .filter { it.isNotBlank() }.joinToString("  •  "),
                    d.director, d.plot, d.cast)
            } else {
                val d = source.movieInfo(item)
                if (d == null) Info(null, "", "", "", "")
                else Info(d.backdrop ?: d.poster, d.rating,
                    listOf(d.releaseDate.ifBlank { d.year }, d.duration, d.genre).filter { it.isNotBlank() }.joinToString("  •  "),
                    d.director, d.plot, d.cast)
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Info(null, "", "", "", "") }
        infoCache[item.key] = info
        // Results for a row that is no longer selected are cached but not shown.
        if (currentItems.getOrNull(pos)?.key == item.key) fill(backdrop, item, meta, plot, rating, info)
    }
}
