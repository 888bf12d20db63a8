/*
 * Robolectric tests of what happens before sign-in: the Application's startup work, config
 * branding on the screen names, the maintenance panel with its retry, and update offers that
 * download a package and hand it to the installer. Each test writes config keys, launches
 * LoginActivity through a Driver and waits for panels or dialogs. Intents the app sends outside
 * itself collect in Driver.external and are read back from there. The package manager's install
 * grant is set before launch to pick between downloading directly and asking for the grant.
 */
package com.evroren.ott

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evroren.ott.data.ContentCache
import com.evroren.ott.ui.LoginActivity
import com.evroren.ott.ui.Ui
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 1-3: the Application's start, the branded splash, maintenance and the in-app update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class StartupTest {
    /**
     * dir is set once per class, before any test runs, and config() writes every test's keys into
     * it.
     */
    companion object {
        lateinit var dir: File

        @BeforeClass @JvmStatic
        fun standIn() { dir = StandIn.ownConfig() }
    }

    private fun config(vararg set: Pair<String, Any>) = StandIn.config(dir, *set)

    private val app get() = RuntimeEnvironment.getApplication()
    private fun Driver.shown(id: String) = view(id).isShown
    /**
     * This is null when no dialog is showing or when the dialog is not an AlertDialog.
     */
    private fun Driver.alert() = dialog() as? AlertDialog
    private fun Driver.button(which: Int) = alert()?.getButton(which)?.takeIf { it.isShown }

    @Test
    fun appStartPartsRunThenSplashWearsTheConfigBranding() {
        config("app_name" to "Nova TV", "accent_color" to "#E53935", "support_message" to "Call 0800 123")
        // The Application's start: content cache, wake watch and cache tidy
        assertTrue(app is OttApp)
        // The Application's start has already created the content cache directory.
        assertTrue(File(app.cacheDir, "content").isDirectory)
        assertNotNull(ContentCache.fileFor("probe"))
        // A receiver for screen-on is registered, which is the wake watch.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) })
        val d = Driver().launch(LoginActivity::class.java)
        // The cache tidy records a "last" key in its own preferences once it has run.
        d.until { app.getSharedPreferences("cache_tidy", 0).contains("last") }
        d.until { d.shown("loginPanel") }
        val accent = Color.parseColor("#E53935")
        for (id in listOf("tvSplashName", "tvLoginName", "tvSyncName")) {
            assertEquals("Nova TV", d.text(id))
            // Every name takes the accent lightened by 0.35, not the raw accent.
            assertEquals(Ui.lighten(accent, 0.35f), (d.view(id) as TextView).currentTextColor)
        }
        assertEquals(View.VISIBLE, d.view("ivSplashLogo").visibility)
        assertTrue(d.shown("tvSupport"))
        assertEquals("Call 0800 123", d.text("tvSupport"))
    }

    @Test
    fun maintenanceShowsItsMessageAndRetryRerunsTheStart() {
        // An empty maintenance_message falls back to the built-in text checked below.
        config("maintenance" to true, "maintenance_message" to "")
        val d = Driver().launch(LoginActivity::class.java)
        d.until { d.shown("messagePanel") }
        assertEquals("We'll be right back", d.text("tvMessageTitle"))
        assertTrue(d.text("tvMessageBody").startsWith("The service is down for maintenance"))
        assertFalse(d.shown("loginPanel"))
        // Retry fetches the config again: a new message, then the end of maintenance
        config("maintenance" to true, "maintenance_message" to "Back at 6 pm")
        // Retry fetches the config again, so the new message replaces the old one without a
        // relaunch.
        d.click("btnMessageRetry").until { d.text("tvMessageBody") == "Back at 6 pm" }
        config("maintenance" to false)
        // Once maintenance is off, the same Retry goes on to the login panel.
        d.click("btnMessageRetry").until { d.shown("loginPanel") }
        assertFalse(d.shown("messagePanel"))
    }

    @Test
    fun newerVersionDownloadsWithProgressAndGoesToTheInstaller() {
        // A version code one above the build's own triggers the optional offer.
        config("latest_version_code" to BuildConfig.VERSION_CODE + 1, "latest_version_name" to "2.1.0")
        // With the install grant allowed, Update downloads right away instead of opening settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val d = Driver().launch(LoginActivity::class.java)
        d.until { d.alert()?.isShowing == true && d.shows("Version 2.1.0 is ready to install.") }
        // Later goes on to sign-in; the next start offers it again
        d.button(AlertDialog.BUTTON_NEGATIVE)!!.performClick()
        d.until { d.shown("loginPanel") }
        // Later is not remembered, so a new launch offers the update again.
        d.launch(LoginActivity::class.java).until { d.alert()?.isShowing == true && d.shows("Version 2.1.0") }
        d.button(AlertDialog.BUTTON_POSITIVE)!!.performClick()
        d.until { d.external.isNotEmpty() }
        val install = d.external.single()
        // The installer intent is a VIEW of the package MIME type with read permission granted on
        // the content URI.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Uri.parse("content://com.evroren.ott.files/updates/update.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(app.getExternalFilesDir("updates"), "update.apk")
        // The file written to the updates folder must hold exactly the bytes that were served.
        assertEquals(listOf<Byte>(80, 75, 3, 4, 20, 0, 0, 0), apk.readBytes().toList())
        // The progress dialog reached 100 % before it closed
        assertTrue(ShadowDialog.getShownDialogs().any {
            // The progress dialog is matched by its message text, after it has been dismissed.
            !it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "100%"
        })
        // Back from the installer the offer stands again
        d.until { d.alert()?.isShowing == true && d.shows("Update available") }
    }

    @Test
    fun forcedUpdateCannotBeSkippedAndAsksForTheInstallGrant() {
        // force_update turns the offer into a required update with no way past it.
        config("latest_version_code" to BuildConfig.VERSION_CODE + 5, "latest_version_name" to "3.0.0",
            "force_update" to true)
        // Without the grant, Update cannot install directly.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val d = Driver().launch(LoginActivity::class.java)
        d.until { d.shows("Version 3.0.0 is required to keep watching.") }
        val dialog = d.alert()!!
        assertEquals(null, d.button(AlertDialog.BUTTON_NEGATIVE))
        // Back neither dismisses the dialog nor reveals the login panel.
        d.back()
        assertTrue(dialog.isShowing)
        assertFalse(d.shown("loginPanel"))
        // Without the grant, Update opens this app's "install unknown apps" page and asks again
        d.button(AlertDialog.BUTTON_POSITIVE)!!.performClick()
        d.until { d.external.isNotEmpty() }
        // The settings page is opened for this app's own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, d.external.single().action)
        assertEquals("package:com.evroren.ott", d.external.single().dataString)
        // The new dialog is a different instance from the first, so the check is against a dialog
        // shown again, not the same one still open.
        d.until { d.alert()?.isShowing == true && d.alert() !== dialog }
        assertTrue(d.shows("Version 3.0.0 is required to keep watching."))
        assertFalse(d.shown("loginPanel"))
    }
}
