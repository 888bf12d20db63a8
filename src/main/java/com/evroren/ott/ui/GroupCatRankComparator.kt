package com.evroren.ott.ui

import com.evroren.ott.data.MediaItem

import java.util.Comparator

import kotlin.Pair

/** Orders groups by the category rank of the first item in each group. */
class GroupCatRankComparator(private val activity: SearchActivity) : Comparator<Pair<*, List<Pair<MediaItem, *>>>> {
    override fun compare(a: Pair<*, List<Pair<MediaItem, *>>>, b: Pair<*, List<Pair<MediaItem, *>>>): Int {
        // Each group's list must be non-empty; an empty list throws NoSuchElementException.
        val xa = activity.catRank(a.second.first().first)
        val xb = activity.catRank(b.second.first().first)
        // Ascending rank, and equal ranks return 0, so a stable sort keeps their input order.
        return compareValues(xa, xb)
    }
}
