package com.evroren.ott.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Section

/**
 * Per-section list sorting (Live / Movies / Series). One remembered mode per
 * section.
 */
object Sorting {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("sorting", Context.MODE_PRIVATE)

    const val CATCHUP = "catchup"
    const val LIVE = "live"
    const val MOVIES = "movies"
    const val SERIES = "series"

    fun keyFor(section: Section): String = when (section) {
        Section.LIVE -> LIVE
        Section.MOVIES -> MOVIES
        Section.SERIES -> SERIES
    }

    /**
     * A missing key reads as "", which valueOf rejects, as does any unknown stored name; both
     * yield PLAYLIST.
     */
    fun get(ctx: Context, key: String): SortMode =
        runCatching { SortMode.valueOf(prefs(ctx).getString(key, null) ?: "") }
            .getOrDefault(SortMode.PLAYLIST)

    /** Ordered view of [list]; never mutates it. [SortMode.PLAYLIST] returns
     *  the very same order. A–Z/Z–A compare case-insensitively on a name with
     *  leading non-alphanumerics (decoration like ☆, |, .) ignored. */
    fun apply(list: List<MediaItem>, mode: SortMode): List<MediaItem> = when (mode) {
        SortMode.PLAYLIST -> list
        // Kotlin's sorts are stable, so equal keys keep playlist order.
        SortMode.UPDATED -> list.sortedByDescending { it.added }
        SortMode.AZ -> list.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { sortName(it.name) }
        )
        SortMode.ZA -> list.sortedWith(
            compareByDescending(String.CASE_INSENSITIVE_ORDER) { sortName(it.name) }
        )
    }

    /** The name minus its leading decoration (symbols, spaces) — the part the
     *  alphabetical sorts actually compare. */
    internal fun sortName(n: String): String {
        var i = 0
        // Example: "☆ | Alpha" compares as "Alpha"; a name with no letters or digits becomes ""
        // and sorts first in A–Z.
        while (i < n.length && !n[i].isLetterOrDigit()) i++
        return n.substring(i)
    }

    /** Remote-first picker; the choice persists and [onChanged] is called
     *  when it changes. */
    fun pick(activity: AppCompatActivity, key: String, onChanged: () -> Unit) {
        val current = get(activity, key)
        val modes = SortMode.entries
        AlertDialog.Builder(activity)
            .setTitle("Sort by")
            .setSingleChoiceItems(modes.map { it.label }.toTypedArray<CharSequence>(), current.ordinal) { di, i ->
                di.dismiss()
                // Re-picking the current mode just closes the dialog without saving or notifying.
                if (modes[i] != current) {
                    // Stored by enum name, the form get() parses back with valueOf.
                    prefs(activity).edit().putString(key, modes[i].name).apply()
                    onChanged()
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }
}
