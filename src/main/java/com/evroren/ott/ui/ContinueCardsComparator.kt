/*
 * Sorts triples by their Long middle value, largest first; the other two elements never affect
 * order.
 */
package com.evroren.ott.ui

import java.util.Comparator

import kotlin.Triple
import kotlin.comparisons.compareValues

private class ContinueCardsComparator : Comparator<Triple<*, Long, *>> {
    override fun compare(o1: Triple<*, Long, *>, o2: Triple<*, Long, *>) =
        compareValues(o2.second, o1.second) // recency desc
}
