package com.evroren.ott

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.ui.LoginActivity

/** Opens the app on its own after boot or screen-on. */
object AutoStart {

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because ctx may be a receiver or application context. Any
     * failure, such as a blocked background start, is swallowed.
     */
    fun launch(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent(ctx, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        }
    }

    /** Android 10+ blocks background activity starts unless the app can draw over
     *  other apps. Returns true when we're allowed to open from boot/screen-on. */
    fun mayOpenFromBackground(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(ctx)

    /** Plain-language prompt for the permission the auto-open needs on Android 10+. */
    fun askPermissionIfNeeded(a: Activity) {
        // Below Android 10, or once the overlay permission is granted, no dialog is shown.
        if (mayOpenFromBackground(a)) return
        AlertDialog.Builder(a)
            .setTitle("One more permission")
            .setMessage(
                "To open by itself, Crush OTT needs \"Display over other apps\". " +
                "On the next screen, find Crush OTT and turn it on.")
            .setPositiveButton("Open settings") { _, _ ->
                runCatching {
                    // The package URI opens this app's own entry. If no screen handles it, the
                    // general overlay list is tried, and a toast is the last resort.
                    a.startActivity(Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${a.packageName}")))
                }.onFailure {
                    runCatching { a.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) }
                        .onFailure {
                            Toast.makeText(a,
                                "Allow \"Display over other apps\" for Crush OTT in your device's app settings",
                                Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    /** Relaunch when the screen turns on. SCREEN_ON is registered from code
     *  so the system dispatches it. */
    fun watchWakeUps(app: Context) {
        // The receiver is registered on the context passed in, so its lifetime follows that
        // context rather than any activity.
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (!AppSettings.autostartWake(ctx)) return
                if (Heartbeat.onScreen) return   // already visible -> no-op
                // small delay, then check visibility again before launching
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!Heartbeat.onScreen) launch(ctx)
                }, 2500)
            }
        }
        // If registration fails, wake relaunch is silently off.
        runCatching { app.registerReceiver(r, IntentFilter(Intent.ACTION_SCREEN_ON)) }
    }
}
