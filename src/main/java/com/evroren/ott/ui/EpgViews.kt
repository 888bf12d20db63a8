package com.evroren.ott.ui

/** Half an hour in milliseconds. */
internal const val HALF_HOUR = 30 * 60_000L
/**
 * Epoch-aligned: 10:47 becomes 10:30 UTC; a negative t rounds up.
 */
internal fun floorToHalfHour(t: Long) = t - (t % HALF_HOUR)
