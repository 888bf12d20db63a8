package com.evroren.ott.ui

import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.Sources
import com.evroren.ott.data.XtreamSource

import java.util.concurrent.CancellationException

/** Authenticates the source, stores the account and shows it; failures are ignored. */
suspend fun loadAccount(source: ContentSource?, activity: SettingsActivity) {
    try {
        // A null or non-Xtream source fails this cast, and the error is dropped like any other.
        Sources.account = (source as XtreamSource).authenticate()
        // Reached only after the account is stored.
        activity.showAccount()
    } catch (e: CancellationException) { throw e }
      catch (e: Exception) {}
}
