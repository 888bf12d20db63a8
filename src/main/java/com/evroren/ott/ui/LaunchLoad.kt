package com.evroren.ott.ui

import androidx.lifecycle.lifecycleScope
import com.evroren.ott.R
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Start loading content, rendering a server/network error inline instead of crashing. */
internal fun BrowseActivity.launchLoad(block: suspend () -> Unit) {
    // Cancelling the previous load stops an earlier, slower category load from replacing the
    // newer one's items.
    loadJob?.cancel()
    loadJob = lifecycleScope.launch {
        try { block() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            tvStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
        }
    }
}
