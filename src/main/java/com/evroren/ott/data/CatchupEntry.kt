package com.evroren.ott.data

/** One catch-up programme (past EPG entry). */
data class CatchupEntry(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
    val stamp: String
)
