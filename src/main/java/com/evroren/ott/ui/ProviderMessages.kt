/*
 * Shows provider-driven dialogs built from RemoteConfig.current and sends user problem reports to
 * the backend. The startup popup and the expiry warning record what they showed in the
 * "provider_msgs" preferences under "popup_seen" and "expiry_warned", so they are not repeated.
 * maybeWarnExpiry gets the days left from daysLeft and passes them to showRenew, which adds a QR
 * image when renewUrl is set. report shows an issue list, and the chosen issue goes to send. send
 * throttles reports through in-memory state, builds a JSON body and posts it from the activity's
 * lifecycleScope.
 */
package com.evroren.ott.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evroren.ott.data.Http
import com.evroren.ott.data.Profiles
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.SessionStore
import com.evroren.ott.data.Sources
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Optional messaging that the provider drives from the remote config, plus a
 * simple "report a problem" sender that posts to the backend.
 */
object ProviderMessages {

    // ── 1. Startup popup / broadcast ──────────────────────────────────

    private var popupShownThisStart = false

    /** Show the provider's startup popup once per popup id (or on every start, if told). */
    fun maybeShowPopup(a: AppCompatActivity) {
        val cfg = RemoteConfig.current
        // This flag lives only in memory, so it blocks a second popup within the same process even
        // when popupEveryStart is set.
        if (popupShownThisStart) return
        if (cfg.popupMessage.isBlank()) return

        // Date gating: skip once today is past popupUntil.
        if (cfg.popupUntil.isNotBlank()) {
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    // Zero-padded year-month-day strings sort in date order, so a plain string
                    // compare works if popupUntil uses the same format. Only a strictly later day
                    // returns, so the popup still shows on the popupUntil day itself.
                    if (today > cfg.popupUntil) return
                    }

        // Without a popupId, the key is the hash of title plus message, so editing either text
        // makes it count as a new popup.
        val popupKey = cfg.popupId.ifBlank { (cfg.popupTitle + cfg.popupMessage).hashCode().toString() }
        val prefs = a.getSharedPreferences("provider_msgs", Context.MODE_PRIVATE)

        // When popupEveryStart is set, the stored value is ignored for the check, but the key is
        // still written below.
        val seenKey = if (cfg.popupEveryStart) null else popupKey  // null = show every start
        val lastSeen = if (seenKey != null) prefs.getString("popup_seen", null) else null
        if (seenKey != null && lastSeen == seenKey) return

        popupShownThisStart = true
        // The key is saved before the dialog is built, so the popup counts as seen however it is
        // closed.
        prefs.edit().putString("popup_seen", popupKey).apply()

        AlertDialog.Builder(a)
            .setTitle(cfg.popupTitle.ifBlank { cfg.appName })
            .setMessage(cfg.popupMessage)
            .setPositiveButton("OK", null)
            .show()
    }

    // ── 2. Subscription expiry alert ──────────────────────────────────

    /** Days left on the current account, null if no expiry info. */
    fun daysLeft(): Int? {
        val exp = Sources.account?.expiresAt ?: return null
        // expiresAt is treated as epoch milliseconds, since it is subtracted from
        // currentTimeMillis.
        val ms = exp - System.currentTimeMillis()
        if (ms < 0) return 0
        // Partial days round up: 1 ms left gives 1, exactly 86_400_000 ms gives 1, and 86_400_001
        // ms gives 2.
        return ((ms + 86_399_999) / 86_400_000).toInt()
    }

    /**
     * If the subscription is within the provider's warning window, show a reminder
     * — at most once per day per install — with the renew QR.
     */
    fun maybeWarnExpiry(a: AppCompatActivity) {
        val cfg = RemoteConfig.current
        val days = daysLeft() ?: return
        // A window of 0 or less turns the warning off. With 7, both 7 days left and 0 days
        // (already expired) warn, while 8 does not.
        if (cfg.expiryWarnDays <= 0 || days > cfg.expiryWarnDays) return

        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val prefs = a.getSharedPreferences("provider_msgs", Context.MODE_PRIVATE)
        // The date comes from the device's default time zone, so the warning can show once per
        // local calendar day.
        if (prefs.getString("expiry_warned", null) == today) return  // already nagged today
        prefs.edit().putString("expiry_warned", today).apply()

        showRenew(a, days)
    }

    /** Show the renew dialog with QR + message. Also callable from a button. */
    fun showRenew(a: AppCompatActivity, days: Int? = daysLeft()) {
        val cfg = RemoteConfig.current
        // The density converts dp values to pixels for the padding, QR size and margins.
        val dp = a.resources.displayMetrics.density
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (8 * dp).toInt(), (24 * dp).toInt(), 0)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val msg = when {
            // null happens when showRenew is called from a button and there is no account expiry.
            days == null -> "Renew your subscription to keep watching."
            days <= 0 -> "Your subscription has ended. Renew to keep watching."
            days == 1 -> "Your subscription ends tomorrow."
            else -> "Your subscription ends in $days days."
        }
        box.addView(TextView(a).apply {
            // The scan hint is added only when there is a URL, which matches the QR block below.
            text = msg + if (cfg.renewUrl.isNotBlank()) "\nScan the code with your phone to renew." else ""
            textSize = 16f
        })
        if (cfg.renewUrl.isNotBlank()) {
            val size = (220 * dp).toInt()
            // If qr fails and returns null, the dialog still shows the URL as text.
            qr(cfg.renewUrl, size)?.let {
                box.addView(ImageView(a).apply { setImageBitmap(it) }, LinearLayout.LayoutParams(size, size).apply { topMargin = (12 * dp).toInt() })
            }
            box.addView(TextView(a).apply {
                text = cfg.renewUrl
                textSize = 13f
                // ARGB white with alpha 0xB3, about 70% opaque.
                setTextColor(0xB3FFFFFF.toInt())
                setPadding(0, (8 * dp).toInt(), 0, 0)
            })
        }
        AlertDialog.Builder(a)
            .setTitle(if (days != null && days <= 0) "Subscription ended" else "Subscription ending soon")
            .setView(box)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun qr(text: String, size: Int): Bitmap? = try {
        // MARGIN 1 keeps a one-module quiet zone, and the matrix is requested at size by size so
        // pixels map one to one.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Pixels are row-major: index i is x = i % size and y = i / size. Set modules become
        // opaque black and the rest opaque white.
        val pix = IntArray(size * size) { i -> if (m.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
        // RGB_565 has no alpha, which is enough because every pixel is opaque black or white.
        Bitmap.createBitmap(pix, size, size, Bitmap.Config.RGB_565)
    } catch (_: Throwable) { null }

    // ── 3. Report a problem ───────────────────────────────────────────

    @Volatile var lastError: String? = null   // sent along with reports
    /**
     * Starts at 0 so the first report in a process is always allowed.
     */
    private var lastSent = 0L

    /**
     * The chosen string itself is sent as "issue", so rewording an entry changes what the backend
     * receives.
     */
    private val issues = listOf(
        "Channel / video won't play",
        "Keeps buffering or freezing",
        "No sound or wrong language",
        "Picture problem",
        "TV guide is wrong",
        "Something else"
    )

    /** Let the user pick an issue, then send a report about [what]. */
    fun report(a: AppCompatActivity, what: String?, whatId: String? = null) {
        if (!RemoteConfig.current.reportsEnabled) {
            a.runOnUiThread { Toast.makeText(a, "Reporting is turned off", Toast.LENGTH_SHORT).show() }
            return
        }
        AlertDialog.Builder(a)
            .setTitle(if (what != null) "Report a problem with $what" else "Report a problem")
            .setItems(issues.toTypedArray()) { _, which -> send(a, what, whatId, issues[which]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun send(act: AppCompatActivity, what: String?, whatId: String?, issue: String) {
        val now = System.currentTimeMillis()
        if (now - lastSent < 30_000) {
            Toast.makeText(act, "Thanks — your last report was just sent", Toast.LENGTH_SHORT).show()
            return
        }
        // lastSent is set before the post, so a failed send still blocks another report for 30
        // seconds.
        lastSent = now
        // Each field is cut with take to a fixed length, and a missing user, item or error is sent
        // as an empty string.
        val user = SessionStore.load(act)?.user ?: ""
        val body = JSONObject()
            .put("user", user.take(80))
            .put("profile", Profiles.current(act).name.take(40))
            .put("item", (what ?: "").take(200))
            .put("item_id", (whatId ?: "").take(40))
            .put("issue", issue)
            .put("error", (lastError ?: "").take(120))
            .put("app", com.evroren.ott.BuildConfig.VERSION_NAME)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            .put("android", Build.VERSION.RELEASE)
            .toString()
        // The report endpoint sits beside the config file: for a CONFIG_URL ending in
        // "/x/config.json", the post goes to "/x/report.php".
        val base = com.evroren.ott.BuildConfig.CONFIG_URL.substringBeforeLast('/')
        act.lifecycleScope.launch {
            // postJson's result is read as an HTTP status. An exception becomes 0, which, like any
            // non-2xx status, counts as failure.
            val ok = runCatching { Http.postJson("$base/report.php", body) }.getOrDefault(0).let { it in 200..299 }
            Toast.makeText(
                act,
                if (ok) "Thanks — your report was sent to support" else "Couldn't send the report right now",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
