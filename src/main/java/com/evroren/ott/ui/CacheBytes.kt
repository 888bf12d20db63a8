package com.evroren.ott.ui

/** Total bytes of all files across the cacheDirs() list. */
fun cacheBytes(activity: SettingsActivity): Long {
    // Walks each directory recursively; a missing directory yields no files and adds 0.
    return activity.cacheDirs().sumOf { dir ->
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
}
