package com.evroren.ott.ui

import com.evroren.ott.data.MediaItem

import java.util.Comparator

import kotlin.Pair

/** Orders groups by the category rank of the first item in each group. */
class GroupCatRankComparator2<T>(private val ctrl: SearchActivity) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A group with an empty item list makes first() throw; the arguments must be Pairs of
        // lists of Pairs.
        val xa = ctrl.catRank((a as Pair<*, List<Pair<MediaItem, *>>>).second.first().first)
        val xb = ctrl.catRank((b as Pair<*, List<Pair<MediaItem, *>>>).second.first().first)
        // Lower rank sorts first; ties compare equal and keep their order under a stable sort.
        return compareValues(xa, xb)
    }
}
