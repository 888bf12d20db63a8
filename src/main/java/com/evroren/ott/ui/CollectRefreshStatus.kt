/*
 * Shows each refresh status that DataRefresher emits in tvRefresh, as text built by the activity's
 * refreshText.
 */
package com.evroren.ott.ui

import android.widget.TextView

import com.evroren.ott.data.DataRefresher

suspend fun collectRefreshStatus(tvRefresh: TextView, activity: SettingsActivity) {
    DataRefresher.status.collect {
        tvRefresh.text = activity.refreshText(it)
    }
}
