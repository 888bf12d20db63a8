package com.evroren.ott.ui

/** Reload the current category. */
private fun BrowseActivity.reloadCategory() = launchLoad { showCategory(currentCat) }
