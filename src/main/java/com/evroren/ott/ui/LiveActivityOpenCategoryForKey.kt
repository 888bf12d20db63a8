package com.evroren.ott.ui

import com.evroren.ott.data.Section

/** Reopens the current category with focus on the channel whose key matches (first channel if none). */
internal suspend fun LiveActivity.openCategoryForKey(key: String) {
    // If currentCat is out of range, nothing is reopened.
    val category = categories.getOrNull(currentCat) ?: return
    val list = Lists.items(this, source, Section.LIVE, category)
    // No match gives -1, which becomes 0, so focus goes to the first channel.
    val idx = list.indexOfFirst { ch -> ch.key == key }.coerceAtLeast(0)
    openCategory(currentCat, focusRow = idx)
}
