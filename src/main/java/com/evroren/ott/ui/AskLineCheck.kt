package com.evroren.ott.ui

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.evroren.ott.data.MultiViewLines
import com.evroren.ott.data.XtreamSource

import java.util.concurrent.CancellationException

/** Check the line, add it to slot n and notify — a failed check re-enables
 *  the button and shows the error message. */
suspend fun checkAndAddLine(source: XtreamSource, user: String, pass: String,
        lines: MultiViewLines, activity: SettingsActivity,
        n: Int, changed: () -> Unit, dialog: AlertDialog, button: View) {
    // If checkLine fails, nothing is stored and the dialog stays open; cancellation is rethrown
    // rather than shown.
    try {
        val r = source.checkLine(user, pass)
        lines.set(activity, n, MultiViewLines.Line(user, pass))
        changed()
        val expiry = r.expires?.let { " (active until $it)" } ?: ""
        // Slot n shows as screen n + 2, so slot 0 is screen 2.
        activity.toast("Screen ${n + 2} line added$expiry")
        dialog.dismiss()
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        activity.toast(e.message ?: "Couldn't check that line")
        // Re-enabled only on failure, so the user can retry.
        button.isEnabled = true
    }
}
