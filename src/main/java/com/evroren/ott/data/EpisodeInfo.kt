package com.evroren.ott.data

// What an episode card shows: title, plot, duration and an optional image.
// [hasStill] tells whether [image] is a per-episode still.
data class EpisodeInfo(
    val item: MediaItem,
    val season: Int,
    val number: Int,
    val title: String,
    val plot: String,
    val duration: String,
    val image: String?,
    val hasStill: Boolean = true,
)
