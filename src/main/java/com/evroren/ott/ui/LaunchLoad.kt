package com.evroren.ott.ui

import androidx.lifecycle.lifecycleScope
import com.evroren.ott.R
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Start loading content, rendering a server/network error inline instead of crashing. */
internal fun BrowseActivity.launchLoad(block: suspend () -> Unit) {
    lifecycleScope.launch {
        try { block() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            tvStatus.text = getString(R.string.err_load, e.message ?: "unknown error")
        }
    }
}
