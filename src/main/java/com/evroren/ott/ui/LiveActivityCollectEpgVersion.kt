package com.evroren.ott.ui

import com.evroren.ott.data.DataRefresher

import kotlinx.coroutines.flow.drop

/** Clears the EPG cache and re-shows the focused channel's info whenever the EPG version changes.
 *  drop(1): the first emission is skipped so the cache isn't cleared as soon as collection starts. */
internal suspend fun LiveActivity.collectEpgVersion() {
    DataRefresher.epgVersion.drop(1).collect {
        // Only the focused channel is re-shown. An out-of-range focusedChannel only clears the
        // cache.
        epgCache.clear(); channels.getOrNull(focusedChannel)?.let { showInfo(it) }
    }
}
