package com.evroren.ott.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.evroren.ott.BuildConfig
import com.evroren.ott.data.AppConfig
import com.evroren.ott.data.Http
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * In-app update: when the config says there's a newer build, download the APK from
 * the configured update URL and hand it to the system package installer.
 *
 * It's a *manual* (non-silent) install — Android requires the user to confirm — so on
 * first update you'll be sent to "allow install from this app"; come back and tap
 * Update again.
 */
object Updater {

    /** True when the config offers a build newer than this one. */
    fun available(cfg: AppConfig): Boolean =
        cfg.latestVersionCode > BuildConfig.VERSION_CODE && !cfg.updateUrl.isNullOrBlank()

    /**
     * Prompt the user to update from [cfg.updateUrl]. Unless the update is forced,
     * "Later" or cancelling the dialog calls [onSkip] so the app continues. A forced
     * update cannot be skipped or cancelled.
     */
    fun prompt(activity: AppCompatActivity, cfg: AppConfig, onSkip: () -> Unit) {
        val ver = cfg.latestVersionName.ifBlank { cfg.latestVersionCode.toString() }
        val body = if (cfg.forceUpdate) "Version $ver is required to keep watching."
                   else "Version $ver is ready to install."
        val builder = AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage(body)
            .setPositiveButton("Update") { _, _ -> download(activity, cfg.updateUrl!!, cfg, onSkip) }
            .setCancelable(!cfg.forceUpdate)
        if (!cfg.forceUpdate) {
            builder.setNegativeButton("Later") { _, _ -> onSkip() }
            builder.setOnCancelListener { onSkip() }
        }
        builder.show()
    }

    private fun download(activity: AppCompatActivity, url: String, cfg: AppConfig, onSkip: () -> Unit) {
        // A message-only progress dialog — we stream the APK straight to a private
        // external-files dir (no storage permission needed) and then hand the file to
        // the installer.
        val dlg = AlertDialog.Builder(activity)
            .setTitle("Downloading update")
            .setMessage("Starting…")
            .setCancelable(false)
            .show()
        activity.lifecycleScope.launch {
            try {
                val dir = activity.getExternalFilesDir("updates") ?: error("No storage available")
                val apk = File(dir, "update.apk")
                Http.download(url, apk) { pct ->
                    activity.runOnUiThread { dlg.setMessage(if (pct >= 0) "$pct%" else "Downloading…") }
                }
                dlg.dismiss()
                install(activity, apk)
                // Show the update dialog again for when the user returns from the
                // installer. A forced update remains impossible to cancel.
                prompt(activity, cfg, onSkip)
            } catch (e: CancellationException) {
                throw e              // never turn a cancelled coroutine into an ordinary failure
            } catch (e: Exception) {
                dlg.dismiss()
                // Offer a retry (and "Later" if not forced) instead of a dead-end dialog.
                val b = AlertDialog.Builder(activity)
                    .setTitle("Update failed")
                    .setMessage(e.message ?: "The download didn't finish.")
                    .setPositiveButton("Try again") { _, _ -> download(activity, url, cfg, onSkip) }
                if (!cfg.forceUpdate) b.setNegativeButton("Later") { _, _ -> onSkip() }
                b.setCancelable(false).show()
            }
        }
    }

    private fun install(activity: AppCompatActivity, apk: File) {
        // Android 8+: sideloading needs the per-app "install unknown apps" grant.
        // If we don't have it, open the settings page for our app so the user can
        // flip it on, then they come back and tap Update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"))
                )
                activity.runOnUiThread {   // Toast only from the main thread
                    Toast.makeText(activity,
                        "Allow this app to install updates, then choose Update again",
                        Toast.LENGTH_LONG).show()
                }
            } catch (e: ActivityNotFoundException) {
                // The per-app page isn't available — point to the global one.
                AlertDialog.Builder(activity)
                    .setTitle("Allow updates")
                    .setMessage("Go to Settings > My Fire TV > Developer options > " +
                        "Install unknown apps, turn it on for this app, then choose Update again.")
                    .setPositiveButton("OK", null)
                    .show()
            }
            return
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
        } else {
            Uri.fromFile(apk)
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
