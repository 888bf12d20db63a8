package com.evroren.ott.ui

import com.evroren.ott.data.MediaItem

import java.util.Comparator

import kotlin.Pair

/** Orders groups by the category rank of the first item in each group. */
class GroupCatRankComparator3<T>(private val ctrl: SearchActivity) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // first() fails on an empty group, so every group needs at least one item.
        val xa = ctrl.catRank((a as Pair<*, List<Pair<MediaItem, *>>>).second.first().first)
        val xb = ctrl.catRank((b as Pair<*, List<Pair<MediaItem, *>>>).second.first().first)
        // Ranks are compared in ascending order; equal ranks return 0.
        return compareValues(xa, xb)
    }
}
