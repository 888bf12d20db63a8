package com.evroren.ott.ui

import com.evroren.ott.data.DataRefresher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Launched from onCreate: status changes of the background data refresher
 * update the status display, and content updates rebuild the rows. The rows
 * collector skips the flow's current value.
 */
internal fun CoroutineScope.observeRefresh(activity: ModernHomeActivity) {
    launch { DataRefresher.status.collect { activity.updateStatus() } }
    // drop(1) skips the value present when collection starts, so rows reload only on later content
    // changes.
    launch { DataRefresher.contentVersion.drop(1).collect { activity.loadRows(true) } }
}
