package com.evroren.ott.ui

import com.evroren.ott.data.EpgStore

import java.util.Comparator

import kotlin.Pair

class EpgHitStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Earliest start first; a T that is not a Pair throws ClassCastException.
        return compareValues((a as Pair<*, EpgStore.Hit>).second.start,
            (b as Pair<*, EpgStore.Hit>).second.start)
    }
}
