package com.evroren.ott.ui

import android.widget.TextView

import com.evroren.ott.data.DataRefresher

/** Status hint: live import progress, or a failure note; otherwise the default hint. */
internal suspend fun collectHint(tvHint: TextView, defaultHint: CharSequence) {
    DataRefresher.status.collect {
        tvHint.text = when {
            // A running import takes precedence over a stored error.
            it.running -> it.message
            it.error != null -> "Update failed: ${it.error}"
            else -> defaultHint
        }
    }
}
