/*
 * Shows programme reminders set from the guide while an app activity is resumed. Lifecycle
 * callbacks keep track of the resumed activity, and a main-looper loop runs check every 15
 * seconds. check prunes old reminders, takes the first due one not yet shown, and removes it from
 * storage. It then shows a dialog whose Switch button calls tune. offer is the guide's entry point
 * for setting or cancelling a reminder, or watching the channel now. Each start call registers
 * another callback and starts another polling loop, so it is meant to be called once.
 */
package com.evroren.ott.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Reminders
import com.evroren.ott.data.Sources

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fires "your show is starting" reminders the user set from the guide, while an
 * activity of the app is in the foreground.
 *
 * Polled on the main thread every 15 seconds; each reminder surfaces once.
 */
object ReminderCenter {

    /**
     * The main looper keeps check, Reminders access and dialogs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var current: Activity? = null
    /**
     * Ids stay here for the life of the process, so a reminder with the same id is not surfaced
     * again until restart.
     */
    private val shown = HashSet<String>()

    fun start(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Resuming checks at once instead of waiting up to 15 seconds for the next tick.
            override fun onActivityResumed(activity: Activity) { current = activity; check() }
            // The field is cleared only if the paused activity is the stored one, so an activity
            // resumed later is not dropped.
            override fun onActivityPaused(activity: Activity) { if (current === activity) current = null }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        handler.post(object : Runnable {
            // The runnable re-posts itself after each run, and nothing removes it, so polling
            // lasts as long as the process.
            override fun run() { check(); handler.postDelayed(this, 15_000) }
        })
    }

    private fun check() {
        // Only AppCompat activities qualify, because the appcompat AlertDialog needs one.
        val act = current as? AppCompatActivity ?: return
        if (act.isFinishing) return
        val now = System.currentTimeMillis()
        Reminders.prune(act, now)
        // At most one reminder is shown per check; others surface on later ticks.
        val due = Reminders.due(act, now).firstOrNull { it.id !in shown } ?: return
        shown.add(due.id)
        // The reminder is removed before the dialog appears, so dismissing it does not bring it
        // back.
        Reminders.remove(act, due.channel.key, due.start)  // fired — don't repeat

        val fmt = android.text.format.DateFormat.getTimeFormat(act)
        // due can include reminders whose start is still ahead of now; those get "Starting soon".
        val whenMsg = if (due.start > now) "Starting soon" else "Starting now"
        AlertDialog.Builder(act)
            .setTitle(whenMsg)
            .setMessage("${due.title}\n${due.channel.name}  ·  ${fmt.format(Date(due.start))} – ${fmt.format(Date(due.end))}")
            .setPositiveButton("Switch") { _, _ -> tune(act, due.channel) }
            .setNegativeButton("Dismiss", null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /** Tune the player on [channel]. */
    private fun tune(act: AppCompatActivity, channel: MediaItem) {
        if (act is BaseActivity) {
            // BaseActivity hosts playback itself: a one-item list with index 0 plays just this
            // channel live.
            act.play(Sources.restore(act), listOf(channel), 0, Players.Kind.LIVE)
        } else {
            // Not a player host: queue the channel and open the player on it.
            val src = Sources.restore(act)
            // The channel is resolved through the restored source when there is one, and used
            // as-is otherwise.
            val item = (src?.resolve(channel) ?: channel)
            PlaybackQueue.set(listOf(item), 0)
            act.startActivity(Intent(act, PlayerActivity::class.java).putExtra("kind", "LIVE"))
            // An old PlayerActivity that is not a BaseActivity is finished after the new player
            // starts, so it does not stay on the back stack.
            if (act is PlayerActivity) act.finish()
        }
    }

    /**
     * Show the Remind / Watch chooser for a programme. [onWatch] should start playback;
     * [onChanged] re-renders the calling screen so the guide reflects the reminder.
     */
    fun offer(
        a: AppCompatActivity,
        channel: MediaItem,
        title: String,
        start: Long,
        end: Long,
        onWatch: () -> Unit,
        onChanged: () -> Unit = {}
    ) {
        // has is read once when the dialog is built, so both the item label and the toggle action
        // reflect that moment.
        val has = Reminders.isSet(a, channel.key, start)
        val fmt = android.text.format.DateFormat.getTimeFormat(a)
        val whenLabel = SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(start))

        val items = arrayOf(
            if (has) "Cancel reminder" else "⏰  Remind me",
            "Watch ${channel.name} now"
        )
        AlertDialog.Builder(a)
            .setTitle(title)
            .setItems(items) { _, which ->
                when (which) {
                    // Only the reminder toggle calls onChanged; watching goes straight to onWatch.
                    0 -> {
                        if (has) {
                            Reminders.remove(a, channel.key, start)
                            Toast.makeText(a, "Reminder cancelled", Toast.LENGTH_SHORT).show()
                        } else {
                            Reminders.add(a, Reminders.Reminder(channel, title, start, end))
                            Toast.makeText(a, "Reminder set for $whenLabel ${fmt.format(Date(start))}", Toast.LENGTH_SHORT).show()
                        }
                        onChanged()
                    }
                    else -> onWatch()
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }
}
