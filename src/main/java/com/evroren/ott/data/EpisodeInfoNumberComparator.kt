package com.evroren.ott.data

/** Orders episodes by episode number. */
internal val episodesByNumber: Comparator<EpisodeInfo> = compareBy<EpisodeInfo> { it.number }
