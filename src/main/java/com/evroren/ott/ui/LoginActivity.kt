/*
 * Runs the app's entry flow: a splash while the remote config loads, then a maintenance message,
 * an update prompt, or an attempt to resume the saved session. Resuming either reconnects with the
 * stored login or falls back to a sign-in form that has account and playlist modes, and any
 * successful connection leads to openHome. openHome either jumps straight to goHome when a live
 * channel will be resumed, or shows a sync panel that follows DataRefresher's step and status
 * flows and moves on once nothing is running and no step failed. All four panels go through
 * show(), and syncJob holds the sync collectors so that goHome and a repeated openHome can cancel
 * them. goHome launches a stack of activities with Home at the bottom and finishes this one.
 */
package com.evroren.ott.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.evroren.ott.R
import com.evroren.ott.data.AppConfig
import com.evroren.ott.data.AppSettings
import com.evroren.ott.data.AuthException
import com.evroren.ott.data.DataRefresher
import com.evroren.ott.data.EpgStore
import com.evroren.ott.data.Library
import com.evroren.ott.data.M3uSource
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.SavedLogin
import com.evroren.ott.data.SessionStore
import com.evroren.ott.data.Sources

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Start screen: loads the remote config, checks for maintenance and updates,
 * resumes a saved session or shows the sign-in form, then syncs content before
 * opening home.
 */
class LoginActivity : BaseActivity() {

    /**
     * Chooses which inputs setMode shows and which branch signIn takes.
     */
    private enum class Mode { ACCOUNT, PLAYLIST }

    /**
     * Top-level panels, switched only through show().
     */
    private lateinit var splash: View
    private lateinit var loginPanel: View
    private lateinit var messagePanel: View
    private lateinit var syncPanel: View

    private lateinit var etServer: EditText
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var etM3u: EditText
    private lateinit var tvStatus: TextView
    private lateinit var btnAccount: Button
    private lateinit var btnPlaylist: Button
    private lateinit var btnSignIn: Button

    /**
     * Read by signIn to choose its branch, and reset to ACCOUNT each time showLogin runs.
     */
    private var mode = Mode.ACCOUNT

    /** Current app config; reloaded in start(). */
    var cfg: AppConfig = RemoteConfig.current
        /**
         * Starts from RemoteConfig.current so it has a value before start() finishes loading, and
         * the private setter means only this class replaces it.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        splash = findViewById(R.id.splash)
        loginPanel = findViewById(R.id.loginPanel)
        messagePanel = findViewById(R.id.messagePanel)
        syncPanel = findViewById(R.id.syncPanel)
        // Continue leaves at once and goHome cancels the sync collectors, while Retry runs
        // openHome again, which restarts DataRefresher and resets the panel.
        findViewById<Button>(R.id.btnSyncContinue).setOnClickListener { goHome() }
        findViewById<Button>(R.id.btnSyncRetry).setOnClickListener { openHome() }

        etServer = findViewById(R.id.etServer)
        etUser = findViewById(R.id.etUser)
        etPass = findViewById(R.id.etPass)
        etM3u = findViewById(R.id.etM3u)
        tvStatus = findViewById(R.id.tvStatus)
        btnAccount = findViewById(R.id.btnModeAccount)
        btnPlaylist = findViewById(R.id.btnModePlaylist)
        btnSignIn = findViewById(R.id.btnSignIn)

        btnAccount.setOnClickListener { setMode(Mode.ACCOUNT) }
        btnPlaylist.setOnClickListener { setMode(Mode.PLAYLIST) }
        btnSignIn.setOnClickListener { signIn() }
        // Retry on the message panel reruns the whole flow, including reloading the config.
        findViewById<Button>(R.id.btnMessageRetry).setOnClickListener { start() }

        // Runs last because start() calls show() and applyBranding(), which use the lateinit views
        // assigned above.
        start()
    }

    /** Swap which panel is on screen. Only one is ever visible at once. */
    private fun show(panel: View) {
        // Panels are compared by reference, so passing a view that is not one of the four hides
        // them all.
        for (p in listOf(splash, loginPanel, messagePanel, syncPanel)) {
            p.visibility = if (p == panel) View.VISIBLE else View.GONE
        }
        // Stop any running logo animation
        for (v in logoViews()) Ui.stopLogo(v)
        // Only the splash and sync panels animate, and the login and message panels are left with
        // every logo stopped by the loop above.
        if (panel == splash) {
            for (id in listOf(R.id.ivSplashLogo, R.id.tvSplashName)) Ui.animateLogo(findViewById(id))
        } else if (panel == syncPanel) {
            for (id in listOf(R.id.ivSyncLogo, R.id.tvSyncName)) Ui.animateLogo(findViewById(id))
        }
    }

    private fun start() {
        show(splash)
        lifecycleScope.launch {
            // This runs in lifecycleScope, so the work is cancelled when the activity is
            // destroyed.
            cfg = RemoteConfig.load(this@LoginActivity)
            applyBranding()

            // The order matters: maintenance wins over an available update, and the session is
            // resumed only when neither applies.
            when {
                cfg.maintenance -> showMessage(
                    title = "We'll be right back",
                    body = cfg.maintenanceMessage.ifBlank {
                        "The service is down for maintenance. Please try again shortly."
                    },
                )

                Updater.available(cfg) -> {
                    // resumeSession is passed as a callback, so in this branch the session resumes
                    // only through Updater.
                    Updater.prompt(this@LoginActivity, cfg) { resumeSession() }
                }

                else -> resumeSession()
            }
        }
    }

    /** Apply the app name, accent colour, logo and support line to the views. */
    private fun applyBranding() {
        for (id in listOf(R.id.tvSplashName, R.id.tvLoginName, R.id.tvSyncName)) {
            findViewById<TextView>(id).apply {
                text = cfg.appName
                // Names are drawn in the accent colour lightened by 0.35.
                setTextColor(Ui.lighten(accent, 0.35f))
            }
        }
        // Each logo starts as the bundled drawable with its text name hidden, and when logoUrl is
        // set Coil loads it into the same view, using the bundled drawable as placeholder and on
        // error.
        for ((logo, name) in listOf(
            R.id.ivSplashLogo to R.id.tvSplashName,
            R.id.ivLoginLogo to R.id.tvLoginName,
            R.id.ivSyncLogo to R.id.tvSyncName,
        )) {
            val iv = findViewById<ImageView>(logo)
            val tv = findViewById<TextView>(name)
            iv.setImageResource(R.drawable.app_logo)
            iv.visibility = View.VISIBLE
            tv.visibility = View.GONE
            cfg.logoUrl?.let {
                Coil.imageLoader(iv.context).enqueue(
                    ImageRequest.Builder(iv.context)
                        .data(it).target(iv)
                        .placeholder(R.drawable.app_logo).error(R.drawable.app_logo)
                        .build()
                )
            }
        }
        // Every button on all four panels gets the accent background, so a new button must be
        // added here to match.
        for (b in listOf<Button>(
            btnAccount, btnPlaylist, btnSignIn,
            findViewById(R.id.btnMessageRetry),
            findViewById(R.id.btnSyncContinue), findViewById(R.id.btnSyncRetry),
        )) { b.background = Ui.buttonBg(this, accent) }

        findViewById<TextView>(R.id.tvSupport).apply {
            text = cfg.supportMessage
            // A blank support message hides the line instead of leaving an empty gap.
            visibility = if (cfg.supportMessage.isBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Only the splash and sync logos animate, so the login logo is left out.
     */
    private fun logoViews(): List<View> = listOf(
        R.id.ivSplashLogo, R.id.tvSplashName, R.id.ivSyncLogo, R.id.tvSyncName,
    ).map { findViewById(it) }

    override fun onDestroy() {
        // Stop the logo animations
        if (::splash.isInitialized) logoViews().forEach { Ui.stopLogo(it) }
        super.onDestroy()
    }

    fun showMessage(title: String, body: String) {
        findViewById<TextView>(R.id.tvMessageTitle).text = title
        findViewById<TextView>(R.id.tvMessageBody).text = body
        show(messagePanel)
        // Focus moves to Retry so keyboard or remote navigation starts on it.
        findViewById<View>(R.id.btnMessageRetry).requestFocus()
    }

    /** Use the saved session if there is one, otherwise show the form. */
    private fun resumeSession() {
        val saved = SessionStore.load(this)
        // With no saved session there is nothing to reconnect, so the form opens with no error.
        if (saved == null) { showLogin(null); return }

        lifecycleScope.launch {
            try {
                // Only the "m3u" type is treated as a playlist, and every other type is
                // reconnected as an account.
                if (saved.type == "m3u") {
                    Sources.current = M3uSource(saved.m3u, EpgStore.get(this@LoginActivity))
                } else {
                    // Try the saved server first when it is one of the configured ones
                    val servers = when {
                        cfg.servers.isEmpty() -> listOf(saved.server)
                        saved.server in cfg.servers -> listOf(saved.server) + cfg.servers
                        else -> cfg.servers
                    }
                    Sources.connectXtream(this@LoginActivity, servers, saved.user, saved.pass)
                }
                // Reached only when the connection setup above did not throw.
                openHome()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled coroutine, for example on destroy, is not shown as a
                // network error.
                throw e
            } catch (e: AuthException) {
                // Credentials rejected: drop the session and ask again.
                Sources.signOut(this@LoginActivity)
                // If the exception has no message, showLogin shows an empty status.
                showLogin(e.message)
            } catch (e: Exception) {
                // Other failures keep the saved login and offer a retry.
                showMessage(
                    title = "Can't reach the server",
                    body = ("Check that your device is online, then try again. " +
                        cfg.supportMessage).trim()
                )
            }
        }
    }

    fun showLogin(error: String?) {
        show(loginPanel)
        // Playlist login is offered only when the config allows it
        findViewById<View>(R.id.modeRow).visibility =
            if (cfg.allowPlaylistLogin) View.VISIBLE else View.GONE
        // setMode clears tvStatus, so the error has to be set after this call or it would be
        // wiped.
        setMode(Mode.ACCOUNT)
        tvStatus.text = error ?: ""
        etUser.requestFocus()
    }

    private fun setMode(m: Mode) {
        mode = m
        val account = m == Mode.ACCOUNT
        // Hide the server box entirely when the host is fixed for you
        etServer.visibility =
            if (account && cfg.servers.isEmpty()) View.VISIBLE else View.GONE
        // User and password are shown only for accounts, and the playlist link only in playlist
        // mode.
        etUser.visibility = if (account) View.VISIBLE else View.GONE
        etPass.visibility = if (account) View.VISIBLE else View.GONE
        etM3u.visibility = if (account) View.GONE else View.VISIBLE
        btnAccount.isSelected = account
        btnPlaylist.isSelected = !account
        // Switching modes clears any earlier error.
        tvStatus.text = ""
    }

    private fun signIn() {
        // Disabled to stop double submits, and re-enabled only on failure, because success leaves
        // this screen.
        btnSignIn.isEnabled = false
        tvStatus.setText(R.string.signing_in)

        lifecycleScope.launch {
            try {
                if (mode == Mode.ACCOUNT) {
                    val u = etUser.text.toString().trim()
                    val p = etPass.text.toString().trim()
                    // Configured servers win over the box; if none are configured and the box
                    // holds only spaces, the list ends up empty and the check below fails.
                    val servers = cfg.servers.ifEmpty {
                        listOf(etServer.text.toString().trim()).filter { it.isNotBlank() }
                    }
                    // require throws IllegalArgumentException with the given text, and the catch
                    // below shows it in tvStatus.
                    require(u.isNotEmpty() && p.isNotEmpty() && servers.isNotEmpty()) {
                        getString(R.string.err_fill_fields)
                    }
                    Sources.connectXtream(this@LoginActivity, servers, u, p)
                } else {
                    val url = etM3u.text.toString().trim()
                    require(url.isNotBlank()) { getString(R.string.err_playlist_link) }
                    val src = M3uSource(url, EpgStore.get(this@LoginActivity))
                    // The playlist is checked before anything is saved, so a link that fails
                    // validation is never stored.
                    src.validate()
                    SessionStore.save(this@LoginActivity, SavedLogin("m3u", "", "", "", url, ""))
                    // Set only after the save succeeds, so a failed save leaves no active source.
                    Sources.current = src
                }
                openHome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to the generic error when the exception has no message.
                tvStatus.text = e.message ?: getString(R.string.err_generic)
                btnSignIn.isEnabled = true
            }
        }
    }

    fun openHome() {
        // With a live channel to resume, skip the sync screen and refresh in the background.
        if (AppSettings.startWithLastChannel(this) && Library.recents(this).any { it.isLive }) {
            // The background refresh still starts on this shortcut, so data is refreshed either
            // way.
            DataRefresher.startup(this)
            goHome(); return
        }

        show(syncPanel)
        // Clears the Retry button and note from an earlier run, since Retry reruns this method.
        findViewById<View>(R.id.btnSyncRetry).visibility = View.GONE
        findViewById<TextView>(R.id.tvSyncNote).text = ""
        findViewById<View>(R.id.btnSyncContinue).requestFocus()

        // mapOf keeps insertion order, so rows are styled and rendered live, movies, series, then
        // guide.
        val rows = mapOf(
            DataRefresher.Step.LIVE to findViewById<View>(R.id.rowLive),
            DataRefresher.Step.MOVIES to findViewById<View>(R.id.rowMovies),
            DataRefresher.Step.SERIES to findViewById<View>(R.id.rowSeries),
            DataRefresher.Step.EPG to findViewById<View>(R.id.rowEpg),
        )
        findViewById<ProgressBar>(R.id.progressSyncAll).indeterminateTintList =
            ColorStateList.valueOf(Ui.lighten(accent, 0.45f))
        findViewById<TextView>(R.id.tvSyncTitle).setBackgroundColor(Ui.lighten(accent, 0.62f))
        for ((step, row) in rows) {
            row.findViewById<TextView>(R.id.tvSyncLabel).text =
                if (step == DataRefresher.Step.EPG) "GUIDE" else step.label.uppercase()
            row.findViewById<View>(R.id.syncCell).setBackgroundColor(Ui.darken(accent, 0.55f))
            row.findViewById<ProgressBar>(R.id.progressSync).progressTintList =
                ColorStateList.valueOf(Ui.lighten(accent, 0.45f))
        }

        DataRefresher.startup(this)
        // Cancelling the previous job stops collectors from stacking up when Retry runs openHome
        // again.
        syncJob?.cancel()
        syncJob = lifecycleScope.launch {
            // Render each step's progress as it changes
            launch {
                // A child coroutine, so step rendering runs alongside the status collector below
                // and both are cancelled with syncJob.
                DataRefresher.steps.collect { all ->
                    for ((step, row) in rows) {
                        // A step missing from the map is drawn with a default StepStatus().
                        val s = all[step] ?: DataRefresher.StepStatus()
                        renderStep(row, s)
                    }
                    // Note when the guide is still updating
                    val epg = all[DataRefresher.Step.EPG]
                    findViewById<TextView>(R.id.tvSyncNote).text =
                        if (epg?.state == DataRefresher.State.RUNNING)
                            "The TV guide can take a minute. Choose Continue to start " +
                            "watching; it keeps updating in the background."
                        else ""
                }
            }

            // Updates that arrive while the refresh runs are ignored, and the outcome is decided
            // from the steps' final states.
            DataRefresher.status.collect { s ->
                if (s.running) return@collect
                val failed = DataRefresher.steps.value.values.any {
                    it.state == DataRefresher.State.FAILED
                }
                if (failed) {
                    findViewById<View>(R.id.btnSyncRetry).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvSyncNote).text =
                        "Some things didn't load. You can try again or continue with what loaded."
                } else {
                    // The pause keeps the completed rows visible briefly, and if Continue cancels
                    // syncJob during it, the delay throws and goHome is not called a second time.
                    delay(800)
                    goHome()
                }
            }
        }
    }

    /**
     * Set only by openHome, and cancelled both there and in goHome.
     */
    private var syncJob: Job? = null

    fun renderStep(row: View, s: DataRefresher.StepStatus) {
        val pct = row.findViewById<TextView>(R.id.tvSyncDetail)
        val detail = row.findViewById<TextView>(R.id.tvSyncSub)
        val bar = row.findViewById<ProgressBar>(R.id.progressSync)

        pct.text = when (s.state) {
            DataRefresher.State.WAITING -> "Waiting\u2026"
            // A negative progress means the amount is unknown, so the text reads Updating and the
            // bar below goes indeterminate.
            DataRefresher.State.RUNNING -> if (s.progress >= 0) "${s.progress}%" else "Updating\u2026"
            DataRefresher.State.DONE -> "Completed!"
            DataRefresher.State.FAILED -> "Failed"
        }
        detail.text = when (s.state) {
            // Detail text is shown only once a step has finished, whether it succeeded or failed.
            DataRefresher.State.DONE, DataRefresher.State.FAILED -> s.detail
            else -> ""
        }
        pct.setTextColor(ContextCompat.getColor(this, when (s.state) {
            DataRefresher.State.WAITING -> R.color.text_dim
            DataRefresher.State.FAILED -> R.color.orange
            else -> R.color.text
        }))

        // INVISIBLE rather than GONE keeps the bar's space in the row
        bar.visibility = if (s.state == DataRefresher.State.RUNNING) View.VISIBLE else View.INVISIBLE
        bar.isIndeterminate = s.progress < 0
        // With a negative progress the bar keeps its previous value.
        if (s.progress >= 0) bar.progress = s.progress
    }

    fun goHome() {
        // Stops the status collector so it cannot call goHome again after this call.
        syncJob?.cancel()
        // Home sits at the bottom of the stack so BACK returns to it.
        val stack = mutableListOf<Intent>()
        stack += Intent(this, HomeActivity::class.java)

        // A null source counts as having no guide.
        val canGuide = Sources.current?.supportsEpg == true

        when {
            // This matches the shortcut condition in openHome, so the shortcut always leads here
            // to resume a live channel.
            AppSettings.startWithLastChannel(this) && Library.recents(this).any { it.isLive } -> {
                // Resume in the guide if the last channel was opened from there
                if (canGuide && Library.lastLiveFrom(this) == "guide") {
                    stack += Intent(this, EpgActivity::class.java)
                        .putExtra("autoplay", true)
                } else {
                    stack += Intent(this, LiveActivity::class.java)
                        .putExtra("autoplay", true)
                }
            }
            else -> when (AppSettings.startScreen(this)) {
                "guide" -> if (canGuide) {
                    stack += Intent(this, EpgActivity::class.java)
                }
                "live" -> stack += Intent(this, LiveActivity::class.java)
            }
        }

        // Launch the whole stack in one call
        startActivities(stack.toTypedArray())
        // Finishing means BACK from Home does not return to the login screen.
        finish()
    }
}
