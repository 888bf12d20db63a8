package com.evroren.ott.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog

/**
 * App-wide sleep timer. When the deadline passes, [listener] is invoked with
 * `true`.
 */
object SleepTimer {
    private val handler = Handler(Looper.getMainLooper())
    /** Wall-clock deadline, 0 = off. */
    var endsAt: Long = 0L
        private set
    /** Called when the timer expires. */
    var listener: ((expired: Boolean) -> Unit)? = null

    /**
     * endsAt is cleared before the listener runs, so active is false inside the callback.
     */
    private val fire = Runnable { endsAt = 0; listener?.invoke(true) }

    val active: Boolean get() = endsAt > System.currentTimeMillis()

    fun set(ms: Long) {
        handler.removeCallbacks(fire)
        endsAt = System.currentTimeMillis() + ms
        handler.postDelayed(fire, ms)
    }

    fun cancel() { handler.removeCallbacks(fire); endsAt = 0 }

    fun label(): String {
        if (!active) return "Off"
        // Floored minutes, raised to 1: 30 s left shows "1 min left"; 90 min shows "1h 30m left".
        val m = ((endsAt - System.currentTimeMillis()) / 60000).coerceAtLeast(1)
        return if (m >= 60) "${m / 60}h ${m % 60}m left" else "$m min left"
    }

    /**
     * End-of-timer flow: pause via [pause], ask "still watching?", and send the
     * app to the background unless the viewer answers within a minute.
     * Keeping watching (or cancelling the dialog) calls [resume].
     */
    fun askStillWatching(activity: Activity, pause: () -> Unit, resume: () -> Unit) {
        if (activity.isFinishing) return
        pause()
        lateinit var dlg: AlertDialog
        val auto = Runnable {
            if (dlg.isShowing) dlg.dismiss()
            if (!activity.isFinishing) activity.moveTaskToBack(true)
        }
        dlg = AlertDialog.Builder(activity)
            .setTitle("Sleep timer")
            .setMessage("Still watching? The app will close in a minute.")
            .setPositiveButton("Keep watching") { _, _ -> handler.removeCallbacks(auto); resume() }
            .setNegativeButton("Close now") { _, _ -> handler.removeCallbacks(auto); auto.run() }
            .setOnCancelListener { handler.removeCallbacks(auto); resume() }
            .show()
        // A remote's OK press defaults to "Keep watching"; the button exists only after show().
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        // dismiss() skips the cancel listener, so a timeout never calls resume.
        handler.postDelayed(auto, 60_000)
    }
}
