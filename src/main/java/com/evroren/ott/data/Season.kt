/*
 * Groups one season's number, name and episode list for a series.
 */
package com.evroren.ott.data

data class Season(
    val number: Int,
    val name: String,
    val episodes: List<EpisodeInfo>,
)
