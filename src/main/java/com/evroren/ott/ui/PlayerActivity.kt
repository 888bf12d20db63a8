/*
 * Plays whatever item PlaybackQueue currently points at, through an ExoPlayer that is created in
 * onStart and released in onStop. Behaviour branches on the kind read from the launching intent.
 * Live channels get number entry, zapping, a now/next banner, a guide, and a start-over path that
 * relaunches this activity as CATCHUP. MOVIES and SERIES save their position every 15 seconds and
 * on pause, while a one-second ticker drives the stuck-at-end check and the SERIES "Up next"
 * countdown. playCurrent is the single place a stream is (re)started; zap, playChannel and
 * playNext first change PlaybackQueue's index or list and resumeMs, then call it.
 */
package com.evroren.ott.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.load
import com.evroren.ott.R
import com.evroren.ott.data.CatchupBanner
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Section
import com.evroren.ott.data.ShowProgress
import com.evroren.ott.data.Sources
import com.evroren.ott.data.Watched
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Plays the current PlaybackQueue.
 *  - Live: now/next banner on channel change; number entry, guide and zapping;
 *    Start over when the channel has an archive.
 *  - Movies/Series: saves position; remembers finished items; SERIES auto-plays
 *    the next episode with an "Up next" prompt.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Intent extra keys: EXTRA_KIND carries a Players.Kind constant name, and EXTRA_START_MS
     * carries the first start offset in ms, read only when savedInstanceState is null.
     */
    companion object {
        const val EXTRA_KIND = "kind"
        const val EXTRA_START_MS = "start_ms"
    }

    private lateinit var playerView: PlayerView
    /**
     * Null from releasePlayer until the next initPlayer; each method that uses it returns early on
     * null, so tickers or coroutines firing in between do nothing.
     */
    private var player: ExoPlayer? = null
    private lateinit var overlay: TextView
    private lateinit var banner: View

    /**
     * Parsed once from the intent. A missing extra, or a name that is not a Players.Kind constant,
     * yields null. Null matches none of the kind checks, so such a launch gets no resume tracking,
     * no Up next and no catch-up handling.
     */
    private val kind by lazy {
        intent.getStringExtra(EXTRA_KIND)?.runCatching { Players.Kind.valueOf(this) }?.getOrNull()
    }
    /**
     * Only MOVIES and SERIES save positions and watched marks; live and catch-up plays never do.
     */
    private val tracksResume get() = kind == Players.Kind.MOVIES || kind == Players.Kind.SERIES

    // Channel numbers + the previous channel
    private var previousItem: MediaItem? = null
    /**
     * The item playCurrent last started; its key is compared with the next start to decide whether
     * it becomes previousItem.
     */
    private var lastStarted: MediaItem? = null
    // Live freeze protection (stall → reconnect) — see StallWatchdog
    private val watchdog = StallWatchdog(
        player = { player },
        isLive = { PlaybackQueue.current?.isLive == true && kind != Players.Kind.CATCHUP },
        onRestart = { attempt -> reconnect(attempt) },
    )

    /**
     * Called by the watchdog with the current attempt number. Rebuilds the media item from the
     * same URL. A true live play restarts at position 0, while VOD and catch-up keep the current
     * position, so the reconnect resumes in place. Only attempt 1 gets the "froze" wording.
     */
    private fun reconnect(attempt: Int) {
        val item = PlaybackQueue.current ?: return
        val url = item.streamUrl ?: return
        val p = player ?: return
        val live = item.isLive && kind != Players.Kind.CATCHUP
        // Stopping first drops the stalled load before the item is replaced and prepared again.
        p.stop()
        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(url), if (live) 0L else p.currentPosition)
        p.prepare()
        p.playWhenReady = true
        showMessage(
            if (attempt == 1) "Stream froze — reconnecting…" else "Reconnecting… (try $attempt)",
            3000L,
        )
    }
    /**
     * Built on first use. The callback gets the typed number n. If a queued item carries that num,
     * it zaps by the index difference: current index 3 with a match at 7 gives zap(4). Otherwise
     * it searches the source's LIVE section in a coroutine and hands a hit to playChannel, which
     * inserts it after the current item.
     */
    private val numbers by lazy {
        NumberEntry(this) { n ->
            val lineup = PlaybackQueue.items
            val idx = lineup.indexOfFirst { it.num == n }
            if (idx >= 0) {
                zap(idx - PlaybackQueue.index)
            } else {
                // Not in the queue: look the channel up across the whole live list
                // (kept off the main thread by the suspend source).
                lifecycleScope.launch {
                    // runCatching turns a failing lookup into null, so an error shows the same "No
                    // channel" message as a miss.
                    val found = runCatching {
                        Sources.restore(this@PlayerActivity)?.all(Section.LIVE)?.firstOrNull { it.num == n }
                    }.getOrNull()
                    if (found != null) playChannel(found) else showMessage("No channel $n", 2500L)
                }
            }
        }
    }

    // Now/next banner for the current live channel
    private var nowShow: EpgEntry? = null
    /**
     * Kept so playCurrent can cancel the previous channel's guide lookup before starting one for
     * the new item.
     */
    private var epgJob: kotlinx.coroutines.Job? = null

    // Series "Up next"
    private lateinit var upNext: View
    private lateinit var upNextTitle: TextView
    private lateinit var upNextCount: TextView
    private lateinit var upNextBtn: Button
    /**
     * Set by Cancel or BACK. It blocks both the prompt and the end-of-episode auto-play for the
     * current episode, and playNext clears it.
     */
    private var upNextCancelled = false
    /**
     * Seconds left on the Up next prompt; reset to 10 by showUpNext and decremented once per
     * upNextTicker run.
     */
    private var countdown = 0
    /**
     * Stops onEnded from running twice for one item, since both STATE_ENDED and checkStuckAtEnd
     * can call it; playCurrent and playNext reset it.
     */
    private var endedHandled = false

    /**
     * Reposts itself every 15 s on playerView's handler. onResume posts it only when tracksResume
     * is true, and onPause removes it.
     */
    private val saveTicker = object : Runnable {
        override fun run() {
            savePosition()
            playerView.postDelayed(this, 15_000)
        }
    }

    // When playback first got stuck buffering at the very end; 0 = not stuck.
    private var stuckAtEndSince = 0L

    // --- Lifecycle ----------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With nothing queued there is nothing to play, so the activity closes before inflating
        // views. onStart then finds playerView uninitialized and skips initPlayer.
        if (PlaybackQueue.current == null) { finish(); return }
        // Only a fresh launch takes the start offset from the intent.
        if (savedInstanceState == null) resumeMs = intent.getLongExtra(EXTRA_START_MS, 0L)

        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        playerView = findViewById(R.id.playerView)
        overlay = findViewById(R.id.tvOverlay)
        TrackMenu.applySavedAspect(playerView)
        ViewerPrefs.applySubtitleStyle(playerView)
        banner = findViewById(R.id.channelBanner)
        // For catch-up, controller visibility drives the recording banner: shown with no auto-hide
        // while the controls are up, and faded 400 ms after they hide.
        if (kind == Players.Kind.CATCHUP) {
            // Keep the recording info visible whenever the controls are up; fade shortly after they hide.
            playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                if (visibility == View.VISIBLE) showCatchupBanner(0) else hideBannerSoon(400)
            })
        }
        // Focus the player view so remote keys reach it.
        playerView.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        Heartbeat.screenShown(this)
        // The check covers the finish() path in onCreate, where views were never bound.
        if (::playerView.isInitialized) initPlayer()
    }

    /**
     * The player exists only between onStart and onStop. releasePlayer stores the VOD or catch-up
     * position in resumeMs first, so the next onStart resumes there.
     */
    override fun onStop() {
        super.onStop()
        releasePlayer()
        Heartbeat.screenHidden()
    }

    /**
     * Returns if a player already exists. useAvc is true only when kind is non-null and
     * Players.compat returns true for it. The listener sends STATE_ENDED to onEnded. A
     * behind-live-window error is recovered silently, other errors are recorded in
     * ProviderMessages and shown for 8 s, and user seeks are reported to the watchdog.
     */
    private fun initPlayer() {
        if (player != null) return
        val useAvc = kind?.let { Players.compat(this, it) } == true
        val p = PlayerFactory.create(this, useAvc)
        playerView.player = p
        FrameRate.attach(this, p)
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onEnded() }
            override fun onPlayerError(error: PlaybackException) {
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Live caught up to its own retention window — safe auto-recovery.
                    watchdog.noteAutoJump()
                    // Jumps back to the default position of the live window and prepares again,
                    // which restarts loading after the error; no message is shown.
                    p.seekToDefaultPosition(); p.prepare(); return
                }
                ProviderMessages.lastError = "${PlaybackQueue.current?.name}: ${error.errorCodeName}"
                showMessage(getString(R.string.err_playback, error.errorCodeName), 8000L)
            }
            override fun onPositionDiscontinuity(oldPos: Player.PositionInfo, newPos: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) watchdog.noteSeek()
            }
        })
        p.playWhenReady = true
        // Assigned before playCurrent, which reads the player field and returns if it is null.
        player = p
        playCurrent()
    }

    /** Start playback of PlaybackQueue.current, resuming if we have a saved position. */
    private fun playCurrent() {
        // Reset the per-item end tracking before the new item starts, so a late check from the old
        // item cannot end it.
        endedHandled = false
        stuckAtEndSince = 0L
        val item = PlaybackQueue.current ?: return
        // A live or on-demand play drops the banner a catch-up play left behind.
        if (kind != Players.Kind.CATCHUP) PlaybackQueue.catchup = null
        val cu = PlaybackQueue.catchup
        Heartbeat.watching = cu?.let { "${it.channel}: ${it.title} (catch up)" } ?: item.name
        // Without a URL or a player, playback stops here. The heartbeat label is already set, but
        // no banner, recents entry or watchdog start follows.
        val url = item.streamUrl ?: return
        val p = player ?: return
        val live = item.isLive && kind != Players.Kind.CATCHUP
        // Live plays start at 0; everything else starts at resumeMs, which callers set beforehand:
        // zap and playChannel to 0, playNext to the saved position, releasePlayer to the last
        // position.
        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(url), if (live) 0L else resumeMs)
        p.prepare()
        // The watchdog is reset then started for each new item.
        watchdog.reset()
        watchdog.start()
        // Catch-up plays aren't added to recents
        if (kind != Players.Kind.CATCHUP) Library.addRecent(this, item)
        // Remember the previous channel for the last-channel key.
        lastStarted?.let { if (it.key != item.key) { previousItem = it; showEnd = null; nowShow = null } }
        lastStarted = item
        SleepTimer.listener = { SleepTimer.askStillWatching(this, { player?.pause() }, { player?.play() }) }
        when {
            kind == Players.Kind.CATCHUP && PlaybackQueue.catchup != null -> showCatchupBanner(5000L)
            item.isLive -> showLiveBanner(item)
            else -> showOverlay(item.name, 4000L)   // plain toast for VOD
        }

        // Now/next banner for TV channels
        epgJob?.cancel()
        val source = Sources.restore(this)
        if (item.isLive && kind != Players.Kind.CATCHUP && source?.supportsEpg == true) {
            epgJob = lifecycleScope.launch {
                try {
                    val cur = source.epg(item).firstOrNull() ?: return@launch
                    showEnd = cur.end; nowShow = cur
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Guide unavailable: the show end stays unknown
                }
            }
        }
    }

    // --- Position save / restore -------------------------------------------

    private fun savePosition() {
        // Skips kinds without resume tracking and an ended player, whose position onEnded already
        // cleared. Past 90% of a known duration the item counts as finished: with dur 3,000,000
        // and position 2,700,000 it is marked watched and no position is saved. Otherwise the
        // position is saved, and a series also records its fraction, e.g. 900,000 / 3,000,000 =
        // 0.3.
        val p = player ?: return
        val item = PlaybackQueue.current ?: return
        if (!tracksResume || p.playbackState == Player.STATE_ENDED) return
        // An unset or unknown duration (negative, or 0) becomes 0. That disables the 90% rule and
        // saves a fraction of 0.
        val dur = p.duration.takeIf { it > 0 } ?: 0L
        if (dur > 0 && p.currentPosition >= dur * 0.9) {
            Watched.mark(this, item.key, true); noteFinished()
        } else {
            Positions.save(this, item.key, p.currentPosition, dur)
            // Track the current episode's progress toward finishing it
            val ser = PlaybackQueue.series
            if (ser != null) {
                val frac = if (dur > 0) (p.currentPosition.toFloat() / dur).coerceIn(0f, 1f) else 0f
                ShowProgress.update(this, ser, nextUp = false, episode = epLabel(item.name), fraction = frac)
            }
        }
    }

    // --- Auto-next episode + "Up next" prompt ------------------------------

    private fun hasNext() = PlaybackQueue.index < PlaybackQueue.items.size - 1

    /**
     * Clears the saved position so the item restarts from the beginning next time. A SERIES with a
     * following episode and no cancel auto-plays it. Any other SERIES or MOVIES end leaves the
     * player. Live and catch-up stay on the ended player.
     */
    private fun onEnded() {
        if (endedHandled) return
        endedHandled = true
        val item = PlaybackQueue.current
        if (item != null) {
            Positions.clear(this, item.key)          // finished → back to start next time
            if (tracksResume) Watched.mark(this, item.key, true)
            if (kind == Players.Kind.SERIES) noteFinished()
        }
        if (kind == Players.Kind.SERIES && hasNext() && !upNextCancelled) playNext()
        else if (kind == Players.Kind.SERIES || kind == Players.Kind.MOVIES) leaveAfterEnd()
    }

    /**
     * returnToSeries is a one-shot flag, cleared before the series screen opens. finish() runs in
     * every case.
     */
    private fun leaveAfterEnd() {
        val ser = PlaybackQueue.series
        if (kind == Players.Kind.SERIES && PlaybackQueue.returnToSeries && ser != null) {
            PlaybackQueue.returnToSeries = false
            SeriesActivity.open(this, ser)
        }
        finish()
    }

    /** Playback stuck buffering at the very end with playWhenReady set: promote
     *  that to onEnded() after a short grace so auto-next still fires. */
    private fun checkStuckAtEnd() {
        // Stuck means within 5 s of a known end, buffering, and meant to be playing. The first
        // stuck tick records the time, and a later tick more than 6 s after it fires onEnded. With
        // ~1 s ticks that is about the seventh stuck tick. Any tick that is not stuck resets the
        // timer.
        val p = player ?: return
        val dur = p.duration
        val atEnd = dur > 0 && p.currentPosition >= dur - 5_000 &&
            p.playbackState == Player.STATE_BUFFERING && p.playWhenReady
        if (!atEnd) { stuckAtEndSince = 0L; return }
        val now = System.currentTimeMillis()
        if (stuckAtEndSince == 0L) stuckAtEndSince = now
        else if (now - stuckAtEndSince > 6_000) { stuckAtEndSince = 0L; onEnded() }
    }

    /**
     * Takes the first case-sensitive "S<digits>E<digits>" match (space optional) and keeps leading
     * zeros: "Show S02E05" gives "S02 E05". No match gives an empty label.
     */
    private fun epLabel(name: String): String =
        Regex("S(\\d+)\\s*E(\\d+)").find(name)?.let { "S${it.groupValues[1]} E${it.groupValues[2]}" } ?: ""

    /**
     * With a following queued item, records that item's label as next up. At the end of the queue,
     * it marks the series caught up at the current episode's label. It does nothing without a
     * series.
     */
    private fun noteFinished() {
        val ser = PlaybackQueue.series ?: return
        val next = PlaybackQueue.items.getOrNull(PlaybackQueue.index + 1)
        if (next != null) ShowProgress.update(this, ser, nextUp = true, episode = epLabel(next.name))
        else ShowProgress.markCaughtUp(this, ser, epLabel(PlaybackQueue.current?.name.orEmpty()))
    }

    /**
     * Runs from upNextTicker each second, only for a playing SERIES item with a next episode, a
     * known duration and no cancel, so pausing freezes the countdown. The prompt appears once 1–15
     * s remain: duration 2,400,000 and position 2,387,000 leave 13,000, which shows it. After
     * that, each tick counts down from 10, and playNext runs at 0.
     */
    private fun checkUpNext() {
        if (kind != Players.Kind.SERIES || upNextCancelled || !hasNext()) return
        val p = player ?: return
        val dur = p.duration
        if (dur <= 0 || !p.isPlaying) return
        val remaining = dur - p.currentPosition
        if (!upNextVisible) {
            if (remaining in 1..15_000) showUpNext()
        } else {
            // Counted in ticks rather than from the remaining time, so the prompt can run past the
            // media's own end until STATE_ENDED or zero.
            countdown--                              // ~1s per tick
            upNextCount.text = "Playing in $countdown s"
            if (countdown <= 0) playNext()
        }
    }

    /**
     * Built lazily on the first showUpNext and added directly to the activity's content frame at
     * bottom-end. It assigns upNextTitle, upNextCount and upNextBtn, which showUpNext needs before
     * it can touch them. dp scales by screen density: at density 2.0, dp(14) is 28 px.
     */
    private fun buildUpNext(): View {
        val dens = resources.displayMetrics.density; fun dp(n: Int) = (dens * n).toInt()
        val c = com.evroren.ott.data.RemoteConfig.current.accentColor
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xD9101418.toInt()); cornerRadius = dp(14).toFloat()
            }
            setPadding(dp(20), dp(16), dp(20), dp(16)); visibility = View.GONE
        }
        box.addView(TextView(this).apply {
            text = "UP NEXT"; textSize = 13f; setTextColor(Ui.lighten(c, 0.5f))
            setTypeface(typeface, Typeface.BOLD)
        })
        upNextTitle = TextView(this).apply {
            textSize = 18f; setTextColor(Color.WHITE); maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(0, dp(4), 0, dp(2))
        }.also { box.addView(it, LinearLayout.LayoutParams(dp(380), LinearLayout.LayoutParams.WRAP_CONTENT)) }
        upNextCount = TextView(this).apply { textSize = 14f; setTextColor(0xB3FFFFFF.toInt()) }
            .also { box.addView(it) }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0) }
        upNextBtn = Button(this).apply {
            text = "Play now"; isAllCaps = false
            background = Ui.buttonBg(this@PlayerActivity, c); setTextColor(Color.WHITE)
            // Play now and Cancel share the accent-coloured button background; Play now advances
            // immediately, skipping the countdown.
            setOnClickListener { playNext() }
        }
        val cancel = Button(this).apply {
            text = "Cancel"; isAllCaps = false
            background = Ui.buttonBg(this@PlayerActivity, c); setTextColor(Color.WHITE)
            setOnClickListener { cancelUpNext() }
        }
        row.addView(upNextBtn)
        row.addView(cancel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(12) })
        box.addView(row)
        (findViewById<android.view.ViewGroup>(android.R.id.content)).addView(
            box, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(40), dp(48)) })
        return box
    }

    /**
     * False until the prompt has been built once; the lateinit check avoids touching an unassigned
     * view.
     */
    private val upNextVisible get() = ::upNext.isInitialized && upNext.visibility == View.VISIBLE

    /**
     * Does nothing at the last queue item. It restarts the countdown at 10 and hides the
     * controller so it cannot cover the prompt. Focusing Play now makes OK on the remote play
     * immediately.
     */
    private fun showUpNext() {
        val next = PlaybackQueue.items.getOrNull(PlaybackQueue.index + 1) ?: return
        if (!::upNext.isInitialized) upNext = buildUpNext()
        countdown = 10
        upNextTitle.text = next.name
        upNextCount.text = "Playing in $countdown s"
        playerView.hideController()
        upNext.visibility = View.VISIBLE
        upNextBtn.requestFocus()
    }

    /**
     * Only reached while the prompt exists, from its Cancel button or BACK. Focus goes back to the
     * player view.
     */
    private fun cancelUpNext() {
        upNextCancelled = true
        upNext.visibility = View.GONE
        playerView.requestFocus()   // ready for Options / channel keys
    }

    /**
     * No-op at the last item. Otherwise it marks the current item watched, hides the prompt,
     * clears the cancel and end flags, and advances the index. It then sets resumeMs to the next
     * item's saved position, or 0, before playCurrent.
     */
    private fun playNext() {
        if (!hasNext()) return
        val item = PlaybackQueue.current
        // Moving on counts the current item as watched.
        if (item != null) Watched.mark(this, item.key, true)
        if (::upNext.isInitialized) upNext.visibility = View.GONE
        upNextCancelled = false
        endedHandled = false
        stuckAtEndSince = 0L
        PlaybackQueue.index++
        val nextItem = PlaybackQueue.current
        resumeMs = if (nextItem != null) Positions.get(this, nextItem.key) ?: 0L else 0L
        playCurrent()
        playerView.requestFocus()
    }

    /**
     * Both tickers start after a delay and then repost themselves; onPause removes them. The
     * upNextTicker runs for MOVIES too, but only for the stuck-at-end check. The watchdog restarts
     * only while a player exists.
     */
    override fun onResume() {
        super.onResume()
        if (::playerView.isInitialized && tracksResume) playerView.postDelayed(saveTicker, 15_000)
        if (::playerView.isInitialized && (kind == Players.Kind.SERIES || kind == Players.Kind.MOVIES)) playerView.postDelayed(upNextTicker, 1000)
        if (player != null) watchdog.start()
    }
    /**
     * Tickers are removed first so no save runs after this final one; the position is saved before
     * super.onPause.
     */
    override fun onPause() {
        if (::playerView.isInitialized) { playerView.removeCallbacks(saveTicker); playerView.removeCallbacks(upNextTicker) }
        savePosition()
        super.onPause()
    }

    /**
     * Clears the heartbeat label, resets FrameRate and stops the watchdog before releasing.
     */
    private fun releasePlayer() {
        Heartbeat.watching = ""
        FrameRate.reset(this)
        watchdog.stop()
        player?.let { p ->
            val item = PlaybackQueue.current
            // The VOD and catch-up position is kept so initPlayer() in the next onStart() resumes
            // at the same spot. Live items are not kept.
            if (item != null && (!item.isLive || kind == Players.Kind.CATCHUP)) resumeMs = p.currentPosition
            // Release happens after the position is read, since the position cannot be read once
            // the player is released.
            p.release()
        }
        player = null
        // Detach the released player from the view
        if (::playerView.isInitialized) playerView.setPlayer(null)
    }

    // --- Remote keys --------------------------------------------------------

    private val upNextTicker = object : Runnable {
        // Each run checks for a stuck end, then the Up next countdown, and reposts itself one
        // second later until onPause removes it.
        override fun run() {
            checkStuckAtEnd()
            checkUpNext()
            playerView.postDelayed(this, 1000)
        }
    }

    /**
     * Checks run in a fixed order: the Up next prompt, live number entry, rewind, last channel,
     * then navigation keys while the controller is hidden. Anything not consumed reaches the
     * default dispatch and the controller.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Up Next owns the screen: DPAD picks Play/Cancel via the focused buttons;
        // BACK cancels instead of leaving the player
        if (upNextVisible) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK is consumed on both down and up but cancels only on up, so it never reaches
                // the default back handling and never leaves the player.
                if (event.action == KeyEvent.ACTION_UP) cancelUpNext()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
        // Catch-up streams are flagged live but are treated as on-demand for every key below.
        val live = PlaybackQueue.current?.isLive == true && kind != Players.Kind.CATCHUP

        // Digits → number tune-in (live); swallow all keys while typing
        if (live && numbers.handle(event)) return true

        // Rewind on a live channel → start the current show over
        if (live && event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Acts only on the first press; repeats and key-up are consumed without effect.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) startOver()
            return true
        }

        // Menu / last-channel key → jump back to the previous channel
        if (live && (event.keyCode == KeyEvent.KEYCODE_MENU ||
                event.keyCode == KeyEvent.KEYCODE_LAST_CHANNEL)) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val prev = previousItem
                // Both keys are consumed even when no previous channel exists yet.
                if (prev != null) playChannel(prev) else showMessage("No previous channel yet", 2000L)
            }
            return true
        }

        // While the controls are hidden: DOWN opens the track menu; on live channels
        // UP/RIGHT/LEFT and the channel keys zap or open the guide — only on the initial press
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            ::playerView.isInitialized && !playerView.isControllerFullyVisible) {
            when (event.keyCode) {
                // The track menu receives start over only for channels with archive days. On live
                // channels it also receives a multiview action that opens MultiViewActivity with
                // the whole queue and finishes this player. It also gets a report action and the
                // channel picker wired to playChannel.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val p = player ?: return true
                    // Start over only on channels with an archive
                    val canCatchup = live && (PlaybackQueue.current?.archiveDays ?: 0) > 0
                    val multiview: (() -> Unit)? = if (live) ({
                        PlaybackQueue.current?.let {
                            MultiViewActivity.open(this, it, PlaybackQueue.items)
                            finish()
                        }
                    }) else null
                    TrackMenu.show(this, p, playerView, live, showEnd,
                        if (canCatchup) ({ startOver() }) else null, multiview,
                        { ProviderMessages.report(this,
                            PlaybackQueue.current?.name, PlaybackQueue.current?.id) },
                        { playChannel(it) })
                    return true
                }
                // These keys only act on live channels; on VOD the branch does nothing and the
                // event falls through to the default dispatch.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_CHANNEL_UP -> if (live) { zap(1); return true }
                KeyEvent.KEYCODE_DPAD_LEFT -> if (live) {
                    // Electronic programme guide — pick a channel from now/next
                    GuidePanel.show(this, Sources.restore(this), PlaybackQueue.items, PlaybackQueue.index) { idx ->
                        if (idx != PlaybackQueue.index) zap(idx - PlaybackQueue.index)
                    }
                    return true
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> if (live) { zap(-1); return true }
                else -> {}
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** "Start over": jump to the beginning of the show now playing, via that
     *  channel's archive catchup. Only offered when the channel has archive days. */
    private fun startOver() {
        // Requires archive days and catch-up support. It reuses nowShow while that show is still
        // running, otherwise it asks the guide for one entry. Missing or future-start entries are
        // rejected. It then builds a one-item queue whose id embeds the channel id and show start,
        // stores the banner data, and relaunches this activity as CATCHUP.
        val item = PlaybackQueue.current ?: return
        val source = Sources.restore(this)
        if (item.archiveDays <= 0 || source?.supportsCatchup != true) {
            showMessage("Start over isn't available on this channel", 3000L); return
        }
        lifecycleScope.launch {
            // Reuse the cached now-playing entry while it's still running;
            // otherwise ask the guide for the current show.
            val now = System.currentTimeMillis()
            // Example: a cached show that ended at 20:00 is ignored at 20:05, and the guide is
            // queried again.
            val entry = nowShow?.takeIf { it.end > now }
                ?: runCatching { source.epg(item, limit = 1).firstOrNull() }.getOrNull()
            if (entry == null || entry.start > System.currentTimeMillis()) {
                showMessage("The current show's start time isn't known", 3000L); return@launch
            }
            val ce = source.catchupEntry(entry.title, entry.description, entry.start, entry.end)
            // A null catch-up URL ends the coroutine silently, leaving the live channel playing.
            val url = source.catchupUrl(item, ce) ?: return@launch
            PlaybackQueue.catchup = CatchupBanner(item.name, item.logo, entry.title, entry.description, entry.start, entry.end)
            PlaybackQueue.set(listOf(MediaItem(
                id = "catchup:${item.id}:${entry.start}",
                name = "${item.name}: ${entry.title}", logo = item.logo, streamUrl = url,
                section = Section.LIVE)), 0)
            startActivity(Intent(this@PlayerActivity, PlayerActivity::class.java)
                .putExtra(EXTRA_KIND, Players.Kind.CATCHUP.name))
            // Finishing hands PlaybackQueue, now holding only the recording, to the new CATCHUP
            // instance.
            finish()
        }
    }

    /** Play the given channel; one not in the queue is inserted right after the current item. */
    fun playChannel(ch: MediaItem) {
        // A channel already queued is reached by zapping the index offset. Otherwise the source's
        // resolved version (or the given item when the source is missing or resolve gives null) is
        // inserted at index + 1, clamped to the list size. With size 5 and index 2 it lands at 3
        // and becomes current.
        val idx = PlaybackQueue.items.indexOfFirst { it.key == ch.key }
        if (idx >= 0) { zap(idx - PlaybackQueue.index); return }
        // Not in the queue — re-resolve the picked row through the source so a
        // stale/partial stream URL can't fail playback
        val source = Sources.restore(this)
        val items = PlaybackQueue.items.toMutableList()
        val pos = (PlaybackQueue.index + 1).coerceIn(0, items.size)
        val target = source?.resolve(ch) ?: ch
        items.add(pos, target)
        PlaybackQueue.set(items, pos)
        resumeMs = 0
        playCurrent()
    }

    /**
     * Wraps both ways: with n = 10, index 0 and delta -1 gives (0 - 1 + 10) % 10 = 9. Index 9 and
     * delta 1 gives 0. The deltas used (±1, or the difference of two valid indexes) keep the sum
     * non-negative.
     */
    private fun zap(delta: Int) {
        val n = PlaybackQueue.items.size
        // An empty or single-item queue has nowhere to go.
        if (n <= 1) return
        PlaybackQueue.index = (PlaybackQueue.index + delta + n) % n
        resumeMs = 0
        playCurrent()
    }

    // --- Banners (hide themselves) ------------------------------------------

    private val hideOverlay = Runnable { overlay.visibility = View.GONE }
    /**
     * Fades over 400 ms and then hides. The show methods cancel this animation and restore alpha
     * before reuse.
     */
    private val hideBanner = Runnable {
        banner.animate().alpha(0f).setDuration(400).withEndAction { banner.visibility = View.GONE }.start()
    }

    /** The slim bottom info bar for a live channel: logo + channel + now + next. */
    private fun showLiveBanner(item: MediaItem) {
        // Prefixes the channel number when it is positive, e.g. num 7 gives "7   News". It clears
        // the previous now/next text and restarts the 5 s auto-hide, then fetches two guide
        // entries. A result that arrives after a zap to another channel is dropped.
        overlay.visibility = View.GONE
        // Logo
        banner.findViewById<ImageView>(R.id.ivBannerLogo).apply {
            visibility = View.VISIBLE
            load(item.logo) { placeholder(R.drawable.ic_placeholder); error(R.drawable.ic_placeholder); fallback(R.drawable.ic_placeholder) }
        }
        banner.findViewById<TextView>(R.id.tvBannerTitle).text =
            (if (item.num > 0) "${item.num}   " else "") + item.name
        // Refresh NOW/NEXT from EPG (may arrive after the initial show)
        val sub = banner.findViewById<TextView>(R.id.tvBannerSub)
        sub.maxLines = 2
        sub.text = ""
        banner.removeCallbacks(hideBanner)
        banner.animate().cancel(); banner.alpha = 1f; banner.visibility = View.VISIBLE
        banner.postDelayed(hideBanner, 5000L)
        val source = Sources.restore(this) ?: return
        if (!source.supportsEpg) return
        val timeFmt = DateFormat.getTimeFormat(this)
        lifecycleScope.launch {
            try {
                val cur = source.epg(item, limit = 2)
                // The banner may already show a newer channel, so a late result must not overwrite
                // it.
                if (PlaybackQueue.current?.key != item.key) return@launch   // zapped away meanwhile
                val now = cur.getOrNull(0) ?: return@launch
                val next = cur.getOrNull(1)
                sub.text = buildString {
                    append("Now   ").append(timeFmt.format(Date(now.start)))
                        .append(" – ").append(timeFmt.format(Date(now.end)))
                        .append("   ").append(now.title)
                    if (next != null) append("\nNext   ").append(timeFmt.format(Date(next.start)))
                        .append("   ").append(next.title)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Guide unavailable: the banner keeps just the channel
            }
        }
    }

    /**
     * End time of the current live show from the guide, null when unknown; cleared whenever the
     * channel changes.
     */
    private var showEnd: Long? = null
    /**
     * Start offset for the next on-demand playCurrent. It is set from the intent, by
     * releasePlayer, by playNext, and to 0 by zap and playChannel.
     */
    private var resumeMs = 0L

    /** Catch-up recording info in the bottom banner; hides after [autoHideMs] (0 = stays). */
    private fun showCatchupBanner(autoHideMs: Long) {
        // Returns when there is no catch-up data. The logo is hidden when blank. The second line
        // joins the channel, the recording's day, and its start–end times in the device's time
        // format, and a non-blank description goes on a new line. With autoHideMs 0 the banner
        // stays until hideBannerSoon runs.
        val cu = PlaybackQueue.catchup ?: return
        val logo = banner.findViewById<ImageView>(R.id.ivBannerLogo)
        logo.visibility = if (cu.logo.isNullOrBlank()) View.GONE else View.VISIBLE
        logo.load(cu.logo)
        val fmt = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        val tf = DateFormat.getTimeFormat(this)
        val line2 = "${cu.channel}   ·   ${fmt.format(Date(cu.start))}   ${tf.format(Date(cu.start))} – ${tf.format(Date(cu.end))}"
        banner.findViewById<TextView>(R.id.tvBannerTitle).text = cu.title
        banner.findViewById<TextView>(R.id.tvBannerSub).apply { maxLines = 4; text = line2 + (if (cu.description.isNullOrBlank()) "" else "\n${cu.description}") }
        banner.removeCallbacks(hideBanner)
        banner.animate().cancel(); banner.alpha = 1f; banner.visibility = View.VISIBLE
        if (autoHideMs > 0) banner.postDelayed(hideBanner, autoHideMs)
    }
    private fun hideBannerSoon(ms: Long) {
        // Guards against a call before the banner view has been bound.
        if (!::banner.isInitialized) return
        banner.removeCallbacks(hideBanner); banner.postDelayed(hideBanner, ms)
    }

    /**
     * Public so collaborators can show player messages; it delegates to PlayerMessage.
     */
    fun showMessage(text: String, ms: Long) {
        PlayerMessage.show(this, text, ms)
    }

    /**
     * Removing the pending hide before reposting makes each new overlay message get its full
     * display time.
     */
    private fun showOverlay(text: String, ms: Long) {
        overlay.text = text
        overlay.visibility = View.VISIBLE
        overlay.removeCallbacks(hideOverlay)
        overlay.postDelayed(hideOverlay, ms)
    }
}
