package com.evroren.ott.ui

import com.evroren.ott.data.EpgStore

import java.util.Comparator

import kotlin.Pair

class EpgHitStartDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Arguments swapped so the latest start sorts first.
        return compareValues((b as Pair<*, EpgStore.Hit>).second.start,
            (a as Pair<*, EpgStore.Hit>).second.start)
    }
}
