/*
 * Orders pairs by the start of their EpgStore.Hit, latest first; the first element is ignored and
 * equal starts tie.
 */
package com.evroren.ott.ui

import com.evroren.ott.data.EpgStore

import java.util.Comparator

import kotlin.Pair

class EpgHitStartDescendingComparator : Comparator<Pair<*, EpgStore.Hit>> {
    override fun compare(a: Pair<*, EpgStore.Hit>, b: Pair<*, EpgStore.Hit>): Int {
        return compareValues(b.second.start, a.second.start)
    }
}
