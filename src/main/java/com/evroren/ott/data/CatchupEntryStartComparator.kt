package com.evroren.ott.data

/** Orders catch-up entries by start time. */
internal val catchupByStart: Comparator<CatchupEntry> = compareBy<CatchupEntry> { it.start }
