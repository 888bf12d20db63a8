/*
 * Carries a series' details and seasons; trailer defaults to null and director to an empty string.
 */
package com.evroren.ott.data

data class SeriesInfo(
    val name: String,
    val cover: String?,
    val backdrop: String?,
    val plot: String,
    val genre: String,
    val year: String,
    val rating: String,
    val cast: String,
    val seasons: List<Season>,
    val trailer: String? = null, // optional trailer
    val director: String = "",
)
