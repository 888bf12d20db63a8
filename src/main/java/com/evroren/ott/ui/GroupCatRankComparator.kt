package com.evroren.ott.ui

import com.evroren.ott.data.MediaItem

import java.util.Comparator

import kotlin.Pair

/** Orders groups by the category rank of the first item in each group. */
class GroupCatRankComparator<T>(private val ctrl: SearchActivity) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each group must be a Pair whose second is a non-empty list of Pairs; an empty list
        // throws NoSuchElementException.
        val xa = ctrl.catRank((a as Pair<*, List<Pair<MediaItem, *>>>).second.first().first)
        val xb = ctrl.catRank((b as Pair<*, List<Pair<MediaItem, *>>>).second.first().first)
        // Ascending rank, and equal ranks return 0, so a stable sort keeps their input order.
        return compareValues(xa, xb)
    }
}
