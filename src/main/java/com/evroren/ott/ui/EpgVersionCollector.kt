package com.evroren.ott.ui

import com.evroren.ott.data.DataRefresher
import kotlinx.coroutines.flow.drop

/** Repaints the guide whenever the schedule version changes; `drop(1)` skips the current value. */
suspend fun EpgActivity.collectEpgVersion() {
    // Each later version clears the cache and rebinds every grid row.
    DataRefresher.epgVersion.drop(1).collect(EpgRowFocusCollector(this@collectEpgVersion))
}
