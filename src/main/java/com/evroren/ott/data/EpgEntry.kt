/*
 * One programme guide row with a title, start and end times, and an optional description.
 */
package com.evroren.ott.data

data class EpgEntry(val title: String, val start: Long, val end: Long, val description: String = "")
