/*
 * Keeps a primary MediaItem order and breaks its ties with lastWatched values from the activity,
 * using the rank map and time given at construction.
 */
package com.evroren.ott.ui

import com.evroren.ott.data.MediaItem

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ThenByRecentComparator(
    private val primary: Comparator<MediaItem>,
    private val activity: ModernHomeActivity,
    private val recentRank: Map<String, Int>,
    private val now: Long,
) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        val p = primary.compare(a, b)
        // Only exact primary ties reach the recency step.
        if (p != 0) return p
        // Tie-break: descending by the channel's recency value.
        return compareValues(
            activity.lastWatched(recentRank, now, b),
            activity.lastWatched(recentRank, now, a),
        )
    }
}
