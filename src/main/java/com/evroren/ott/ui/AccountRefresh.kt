package com.evroren.ott.ui

import com.evroren.ott.data.Sources
import com.evroren.ott.data.XtreamSource

import java.util.concurrent.CancellationException

/**
 * Background account refresh: re-authenticates quietly, stores the fresh
 * account info and updates the account display.
 */
internal suspend fun ModernHomeActivity.refreshAccount(xs: XtreamSource) {
    try {
        // Assigned only after authenticate returns, so a failed attempt leaves the previous
        // account and display untouched.
        Sources.account = xs.authenticate()
        updateAccountBits()
    } catch (ce: CancellationException) {
        throw ce // structured concurrency: never swallow cancellation
    } catch (e: Exception) {
        // Keep whatever is already shown.
    }
}
