package com.evroren.ott.data

/** Per-movie detail (plot/cast/trailer…). */
data class MovieInfo(
    val name: String,
    val poster: String?,
    val backdrop: String?,
    val plot: String,
    val genre: String,
    val year: String,
    val rating: String,
    val duration: String,
    val director: String,
    val cast: String,
    val trailer: String?,
    val releaseDate: String = ""
)
