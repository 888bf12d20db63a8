/*
 * Orders pairs by the start of their EpgStore.Hit alone, earliest first; the first element is
 * ignored, so equal starts tie.
 */
package com.evroren.ott.ui

import com.evroren.ott.data.EpgStore

import java.util.Comparator

import kotlin.Pair

class EpgHitStartComparator : Comparator<Pair<*, EpgStore.Hit>> {
    override fun compare(a: Pair<*, EpgStore.Hit>, b: Pair<*, EpgStore.Hit>): Int {
        // Earliest start first.
        return compareValues(a.second.start, b.second.start)
    }
}
