/*
 * Starts the hint-status and EPG-version collectors as sibling coroutines of the receiver scope,
 * so cancelling that scope stops both.
 */
package com.evroren.ott.ui

import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the hint (DataRefresher progress) + epg-version collectors. */
internal fun CoroutineScope.startHintCollectors(tvHint: TextView, defaultHint: CharSequence, activity: LiveActivity) {
    // Separate launches are needed because each collect suspends, so a single coroutine would hold
    // back the second collector.
    launch { collectHint(tvHint, defaultHint) }
    launch { activity.collectEpgVersion() }
}
