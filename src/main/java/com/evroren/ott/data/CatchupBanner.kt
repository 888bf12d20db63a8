package com.evroren.ott.data

/** A catch-up programme on one channel, with the channel's logo and the programme's time span. */
data class CatchupBanner(
    val channel: String,
    val logo: String?,
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
)
