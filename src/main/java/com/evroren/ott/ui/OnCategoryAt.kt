package com.evroren.ott.ui

/** Show the category at [pos], then focus its first item. */
private fun BrowseActivity.onCategoryAt(pos: Int) = launchLoad {
    showCategory(pos)
    // Runs only after showCategory completes, so the new items are in place before focusing.
    focusFirstItem()
}
