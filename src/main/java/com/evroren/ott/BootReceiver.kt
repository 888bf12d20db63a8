/*
 * Handles boot broadcasts: for the standard or either quick-boot action it calls
 * RemoteConfig.ensure, then opens the app after a delay if boot autostart is enabled.
 */
package com.evroren.ott

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.RemoteConfig

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            // Any other action falls through and is ignored.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                RemoteConfig.ensure(ctx)
                if (AppSettings.autostartBoot(ctx)) {
                    // The 4000 ms delay is posted to the main looper, and the launch is skipped
                    // when autostartBoot is false.
                    Handler(Looper.getMainLooper()).postDelayed({ AutoStart.launch(ctx) }, 4000)
                }
            }
        }
    }
}
