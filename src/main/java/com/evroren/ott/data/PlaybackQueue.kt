package com.evroren.ott.data

/**
 * In-memory queue for series/season playback: the items, the current index and
 * where the player was opened from.
 */
object PlaybackQueue {
    var series: MediaItem? = null
    var items: List<MediaItem> = emptyList()
    var index: Int = 0
    /** Catch-up banner the player was opened from, if any. */
    var catchup: CatchupBanner? = null
    /** Whether the player was opened from a series page. */
    var returnToSeries: Boolean = false

    fun set(list: List<MediaItem>, start: Int) {
        items = list
        // Clamps start into the list's bounds; an empty list gives index 0, so current returns
        // null.
        index = start.coerceIn(0, (list.size - 1).coerceAtLeast(0))
    }

    val current: MediaItem?
        get() = items.getOrNull(index)
}
