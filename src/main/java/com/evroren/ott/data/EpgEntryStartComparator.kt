package com.evroren.ott.data

/** Orders EPG entries by start time. */
internal val epgByStart: Comparator<EpgEntry> = compareBy<EpgEntry> { it.start }
