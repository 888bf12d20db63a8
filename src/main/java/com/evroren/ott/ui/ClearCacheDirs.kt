package com.evroren.ott.ui

import coil.Coil
import coil.annotation.ExperimentalCoilApi

import com.evroren.ott.data.ContentCache

/** Clears the image loader's disk cache, the content cache, the update
 *  downloads and the app cache directory. */
@OptIn(ExperimentalCoilApi::class)
suspend fun clearCacheDirs(activity: SettingsActivity) {
    // diskCache is null when the loader has none, and this step is then skipped.
    Coil.imageLoader(activity).diskCache?.clear()
    ContentCache.clear()
    // listFiles gives null for a missing directory, and then nothing is deleted.
    activity.getExternalFilesDir("updates")?.listFiles()?.forEach { it.deleteRecursively() }
    // Everything in the cache directory except these named subdirectories
    activity.cacheDir.listFiles()
        ?.filterNot { it.name in setOf("image_cache", "images", "content", "info") }
        ?.forEach { it.deleteRecursively() }
}
