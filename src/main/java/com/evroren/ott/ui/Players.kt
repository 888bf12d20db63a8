package com.evroren.ott.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Section

// Each section — live TV, movies, series, the TV Guide, and catch-up — has its own
// player choice.
object Players {
    /**
     * Any stored value other than BUILTIN, ASK or COMPAT is an app package name.
     */
    const val BUILTIN = "builtin"
    const val ASK = "ask"
    /** The built-in player with compatibility mode on — decoder fallback enabled,
     *  see PlayerFactory. */
    const val COMPAT = "compat"

    enum class Kind(val key: String, val label: String) {
        LIVE("live", "Live TV"),
        MOVIES("movies", "Movies"),
        SERIES("series", "Series"),
        GUIDE("guide", "TV Guide"),
        CATCHUP("catchup", "Catch up");
    }

    /** Which kind an item plays under. */
    fun kindFor(item: MediaItem): Kind = when (item.section) {
        // GUIDE and CATCHUP are never returned here.
        Section.LIVE -> Kind.LIVE
        Section.MOVIES -> Kind.MOVIES
        Section.SERIES -> Kind.SERIES
    }

    /**
     * ASK is neither BUILTIN nor COMPAT, so isExternal(ASK) is true.
     */
    fun choice(ctx: Context, kind: Kind): String = AppSettings.player(ctx, kind.key)

    /** External choices hand the stream to another app;
     *  BUILTIN and COMPAT both play it in the built-in player. */
    fun isExternal(choice: String): Boolean = choice != BUILTIN && choice != COMPAT

    /** Compatibility mode for a kind. */
    fun compat(ctx: Context, kind: Kind): Boolean = choice(ctx, kind) == COMPAT

    /** (package, label) for every installed video app, excluding this one.
     *  The built-in choices and "ask" come first; the rest sort by name. */
    fun options(ctx: Context): List<Pair<String, String>> {
        // This intent is only used for querying, never launched; it lists apps that accept a video
        // URL over http.
        val probe = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://example.com/live.m3u8"), "video/*")
        val pm = ctx.packageManager
        val activities = pm.queryIntentActivities(probe, 0)
        // One package can register several matching activities, so only the first entry per
        // package is kept.
        val external = activities
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { (pkg, _) -> pkg != ctx.packageName }
            .distinctBy { (pkg, _) -> pkg }
            .sortedBy { (_, label) -> label.lowercase() }
        // The fixed entries always come first, so BUILTIN is index 0.
        return listOf(BUILTIN to "Built-in player", COMPAT to "Built-in player (compatibility mode)", ASK to "Ask every time") + external
    }

    fun label(ctx: Context, choice: String): String {
        options(ctx).find { it.first == choice }?.let { return it.second }
        // This is reached when a saved package is no longer installed.
        if (isExternal(choice)) return "$choice (not installed)"
        return "Built-in player"
    }

    /** Open a single-choice picker for one kind's player; [onPicked] runs after a
     *  selection has been saved. */
    fun pick(activity: AppCompatActivity, kind: Kind, onPicked: () -> Unit) {
        val opts = options(activity)
        val current = choice(activity, kind)
        // If the saved choice is not in the list, such as an uninstalled package, -1 is coerced to
        // 0 and the built-in player is checked.
        val checked = opts.indexOfFirst { it.first == current }.coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle("${kind.label} player")
            .setSingleChoiceItems(opts.map { it.second }.toTypedArray(), checked) { dialog, which ->
                AppSettings.setPlayer(activity, kind.key, opts[which].first)
                dialog.dismiss()
                onPicked()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Hand [url] to the chosen app ([choice] = a package, or ASK for the system chooser).
     *  [title] is passed along as the title extras. [startMs], when set, asks the player
     *  to open at that offset through the `position`, `from_start` and `extra_position`
     *  extras. Returns false when the chosen app could not be started. */
    fun launchExternal(activity: AppCompatActivity, url: String, title: String, choice: String, startMs: Long = 0L): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .putExtra("title", title)
            .putExtra(Intent.EXTRA_TITLE, title)
        if (startMs > 0L) {
            // Both forms are sent: the Int under "position" and the full Long under
            // "extra_position"; toInt wraps offsets above Int.MAX_VALUE ms.
            intent.putExtra("position", startMs.toInt())
            intent.putExtra("from_start", false)
            intent.putExtra("extra_position", startMs)
        }
        return try {
            if (choice == ASK) {
                activity.startActivity(Intent.createChooser(intent, "Play with"))
            } else {
                // setPackage limits the launch to that app; if it is missing or cannot handle the
                // intent, ActivityNotFoundException leads to the toast and false.
                activity.startActivity(intent.setPackage(choice))
            }
            true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "That player isn't installed. Pick another in Settings.", Toast.LENGTH_LONG).show()
            false
        }
    }
}

/** Delay before a preview starts, in milliseconds. */
const val PREVIEW_DELAY_MS = 400L
