/*
 * Plays live channels through one lazily built ExoPlayer that is shared by the preview and
 * fullscreen views; switchTargetView moves it between them without preparing it again. play(),
 * zap, the guide panel and tuneTo all change queue and index, and then call start(), which loads
 * the stream and refreshes the banner and callbacks. The watchdog reads the player through a
 * lambda and calls reconnect() with an attempt count when the stream stalls. Remote keys are
 * handled only while fullscreen is on. stop() releases the player, and resume() either builds it
 * again or restarts the watchdog.
 */
package com.evroren.ott.ui

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.load
import com.evroren.ott.R
import com.evroren.ott.data.CatchupBanner
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Section
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Live-TV playback: a preview pane, a fullscreen viewer with an info banner, a channel queue with
 * zapping, number-key tuning, start-over and a stall watchdog that reconnects the stream. The active
 * [source] decides how streams load and whether there is any programme data.
 */
class LivePlayback(
    private val activity: BaseActivity,
    private val preview: PlayerView,
    private val full: PlayerView,
    private val banner: View,
    private val hint: TextView,
    private val source: ContentSource,
    private val kind: Players.Kind,
    private val onChannelChanged: (MediaItem) -> Unit,
) {
    /**
     * Null until start() first reaches a channel with a stream URL, and null again after stop().
     */
    private var player: ExoPlayer? = null
    /**
     * The watchdog gets a lambda rather than the player itself, so it always sees the current
     * instance, including null after stop().
     */
    private val watchdog = StallWatchdog({ player }, onRestart = { reconnect(it) })
    /**
     * Only enterFullscreen() sets this to true, and it does so only when a player exists.
     */
    var fullscreen = false
        private set

    private var queue: List<MediaItem> = emptyList()
    /**
     * -1 means no channel is selected, and then current is null.
     */
    private var index = -1
    private var bannerJob: Job? = null
    private val bannerLogo: ImageView = banner.findViewById(R.id.ivBannerLogo)
    private val bannerTitle: TextView = banner.findViewById(R.id.tvBannerTitle)
    private val bannerSub: TextView = banner.findViewById(R.id.tvBannerSub)
    /**
     * The format follows the device's locale and its 12/24-hour setting.
     */
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(activity)

    /** The current show's end time, passed to the track menu. */
    private var showEnd: Long? = null
    /** Channel you last left, for the previous-channel key. */
    private var previous: MediaItem? = null
    /**
     * start() compares against this to tell a real channel change from a restart of the same
     * channel, so restarts never overwrite previous.
     */
    private var lastStarted: MediaItem? = null

    /** Called when fullscreen is entered or left. */
    var onFullscreenChanged: ((Boolean) -> Unit)? = null
    /** Called after a channel is tuned to directly. */
    var onHistoryPick: ((MediaItem) -> Unit)? = null

    /** Fades the banner out. */
    private val hideBanner = Runnable {
        // Fades over 400 ms and sets GONE only at the end, so the banner keeps its layout space
        // while it fades.
        banner.animate().alpha(0f).setDuration(400)
            .withEndAction { banner.visibility = View.GONE }.start()
    }
    /**
     * Gathers the digits pressed on the remote and passes the finished number to tuneToNumber.
     */
    private val numbers = NumberEntry(activity) { tuneToNumber(it) }

    init {
        // The saved aspect and subtitle style are applied only to the fullscreen view.
        TrackMenu.applySavedAspect(full)
        ViewerPrefs.applySubtitleStyle(full)
    }

    /**
     * getOrNull returns null both for index -1 and for an index past the end, for example after a
     * shorter queue is set.
     */
    val current: MediaItem? get() = queue.getOrNull(index)
    fun isPlaying(item: MediaItem) = current?.key == item.key

    // ── playback lifecycle ──────────────────────────────────────────────────

    /** Replace the channel queue and tune to one of its channels. */
    fun play(list: List<MediaItem>, i: Int) {
        // If i is out of range, current is null, so start() returns at once and nothing plays.
        queue = list.map(source::resolve)
        index = i
        start()
    }

    private fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        // A new player is built only when none exists, so the listener below is attached exactly
        // once per player.
        val p = PlayerFactory.create(activity, Players.compat(activity, kind))
        p.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int,
            ) {
                // Only seek discontinuities are reported, so the watchdog can tell a position jump
                // caused by a seek from other jumps.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) watchdog.noteSeek()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Fell behind the live window: jump back to the live edge and resume
                // instead of showing an error.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // The watchdog is told about this automatic jump; seekToDefaultPosition goes
                    // to the live edge, and prepare() is needed again because the error left the
                    // player idle.
                    watchdog.noteAutoJump()
                    p.seekToDefaultPosition()
                    p.prepare()
                    return
                }
                // Remember the failure.
                ProviderMessages.lastError = "${current?.name}: ${error.errorCodeName}"
                val msg = "This channel won't play right now (${error.errorCodeName})"
                if (fullscreen) PlayerMessage.show(activity, msg, 6000)
                else { hint.text = msg; hint.visibility = View.VISIBLE }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) hint.visibility = View.GONE
            }
        })
        // With playWhenReady set, every later prepare() starts playing on its own once the media
        // is buffered.
        p.playWhenReady = true
        (if (fullscreen) full else preview).player = p
        player = p
        // The screen stays on while a player exists; stop() resets the frame rate and clears the
        // flag.
        FrameRate.attach(activity, p)
        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        return p
    }

    /** The watchdog ran out of patience on the current stream — restart it cleanly from the URL. */
    private fun reconnect(attempt: Int) {
        val url = current?.streamUrl ?: return
        val p = player ?: return
        // stop() comes before the new media item, so the stalled buffer is thrown away and loading
        // starts fresh from the URL.
        p.stop()
        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        // Attempt 1 shows "Stream froze — reconnecting…", and attempt 3 shows "Reconnecting… (try
        // 3)".
        val msg = if (attempt == 1) "Stream froze — reconnecting…" else "Reconnecting… (try $attempt)"
        if (fullscreen) PlayerMessage.show(activity, msg, 3000)
        else { hint.text = msg; hint.visibility = View.VISIBLE }
    }

    private fun start() {
        // With no channel selected, nothing changes, not even previous or the heartbeat.
        val ch = current ?: return
        // Moving to a different channel: remember where we came from and forget the old show.
        lastStarted?.let { if (it.key != ch.key) { previous = it; showEnd = null; nowShow = null } }
        // This is set before the URL check, so a channel without a URL still counts as started for
        // the previous-channel key.
        lastStarted = ch
        Heartbeat.watching = ch.name
        // When the sleep timer fires, ask whether the viewer is still watching.
        SleepTimer.listener = { _ ->
            SleepTimer.askStillWatching(
                activity,
                { player?.pause() },
                { player?.play() },
            )
        }
        // A channel without a URL stops here: no player is created, and it is neither added to
        // recents nor reported through onChannelChanged.
        val url = ch.streamUrl ?: return
        val p = ensurePlayer()
        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
        p.prepare()
        // reset() comes before start(), so a new stream begins with a clean stall history.
        watchdog.reset()
        watchdog.start()
        hint.text = "Loading…"
        hint.visibility = View.VISIBLE
        Library.addRecent(activity, ch)
        // Only the guide and live kinds record where live viewing started; every other kind
        // records nothing.
        when (kind) {
            Players.Kind.GUIDE -> Library.noteLiveFrom(activity, "guide")
            Players.Kind.LIVE -> Library.noteLiveFrom(activity, "live")
            else -> {}
        }
        onChannelChanged(ch)
        // In the preview the banner is not shown; enterFullscreen() shows it when fullscreen
        // begins.
        if (fullscreen) showChannelBanner(ch)
    }

    // ── fullscreen ──────────────────────────────────────────────────────────

    fun enterFullscreen() {
        // Without a player, fullscreen is not entered and fullscreen stays false.
        val p = player ?: return
        full.visibility = View.VISIBLE
        PlayerView.switchTargetView(p, preview, full)
        // INVISIBLE rather than GONE keeps the preview's place in the layout while fullscreen
        // covers it.
        preview.visibility = View.INVISIBLE
        fullscreen = true
        current?.let { showChannelBanner(it) }
        onFullscreenChanged?.invoke(true)
    }

    /** Return to the preview pane and hand the player back. */
    fun exitFullscreen() {
        preview.visibility = View.VISIBLE
        player?.let { PlayerView.switchTargetView(it, full, preview) }
        full.visibility = View.GONE
        banner.visibility = View.GONE
        // The view swap always runs, but onFullscreenChanged(false) fires only on a real change
        // from fullscreen back to the preview.
        val was = fullscreen
        fullscreen = false
        if (was) onFullscreenChanged?.invoke(false)
    }

    /** Outside fullscreen, show or hide the fullscreen view as a cover. */
    fun cover(on: Boolean) {
        // In fullscreen the cover request is ignored, so the fullscreen view is never hidden this
        // way.
        if (!fullscreen) full.visibility = if (on) View.VISIBLE else View.GONE
    }

    /** Back exits fullscreen or drops the cover. Returns true when handled. */
    fun onBack(): Boolean {
        if (!fullscreen) {
            // Outside fullscreen, Back first drops a visible cover; it returns false only when
            // there is nothing to close.
            if (full.visibility == View.VISIBLE) { full.visibility = View.GONE; return true }
            return false
        }
        exitFullscreen(); return true
    }

    // ── remote keys (fullscreen only) ───────────────────────────────────────

    /** Handle a key. Returns true if it was consumed. */
    fun handleKey(event: KeyEvent): Boolean {
        if (!fullscreen) return false
        // NumberEntry sees each key first, so digit keys it consumes never reach the branches
        // below.
        if (numbers.handle(event)) return true
        val key = event.keyCode
        // Play/pause keys.
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
            || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Only the first key-down acts. Repeats and key-ups are still consumed, so nothing
            // else receives them.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // MEDIA_PLAY while playing and MEDIA_PAUSE while paused do nothing.
                val p = player
                // playWhenReady stands for the intended state, so a channel that is buffering
                // counts as playing here.
                if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && p?.playWhenReady == true) return true
                if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && p?.playWhenReady == false) return true
                togglePause()
            }
            return true
        }
        when (key) {
            // Rewind starts the current show over; its key-up is consumed too.
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) startOver()
                return true
            }
            // Menu and Last-channel both return to the last channel left; start() sets that
            // channel only on a real change.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_LAST_CHANNEL -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val prev = previous
                    if (prev == null) PlayerMessage.show(activity, "No previous channel yet", 2000)
                    else tuneTo(prev)
                }
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Down acts as channel-up; no arrow key maps to channel-down, because Left opens
                // the guide and Down opens the track menu.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) zap(+1); return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) zap(-1); return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) zap(+1); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val p = player ?: return true
                    // The flag is true for every kind except CATCHUP, and the start-over action is
                    // offered only when the channel has archive days.
                    TrackMenu.show(activity, p, full, kind != Players.Kind.CATCHUP,
                        showEnd,
                        if (current?.archiveDays ?: 0 > 0) ({ startOver() }) else null,
                        { current?.let { MultiViewActivity.open(activity, it, queue) } },
                        {
                            ProviderMessages.report(
                                activity,
                                current?.name, current?.id,
                            )
                        },
                        { ch -> tuneTo(ch) })
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    // The guide returns a queue index; picking the current index does nothing, so
                    // the stream does not restart.
                    GuidePanel.show(activity, source, queue, index) { picked ->
                        if (picked != index) { index = picked; start() }
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) current?.let { showChannelBanner(it) }
                return true
            }
        }
        return false
    }

    /**
     * Tune straight to a channel. Channels not in the queue are inserted right after the
     * current one so ↑/↓ keep working from there.
     */
    private fun tuneTo(ch: MediaItem) {
        // Channels are matched by key, so an equal channel already in the queue is reused rather
        // than added twice.
        val found = queue.indexOfFirst { it.key == ch.key }
        if (found >= 0) index = found
        else {
            val list = queue.toMutableList()
            // The new channel goes right after the current one. With index -1 it goes at 0; with
            // index 4 in a five-item queue it goes at 5, the end.
            list.add((index + 1).coerceIn(0, list.size), source.resolve(ch))
            queue = list
            // This points at the slot just filled. For example, index -1 becomes 0, and index 4
            // becomes 5 in what is now a six-item list.
            index = (index + 1).coerceIn(0, list.size - 1)
        }
        start()
        // This runs after start() for every direct tune: previous channel, track-menu picks and
        // number lookups that left the queue.
        onHistoryPick?.invoke(ch)
    }

    /** Swap in a new queue and index without restarting playback. */
    fun replaceQueue(list: List<MediaItem>, i: Int) {
        // An invalid index leaves both the queue and the index unchanged.
        if (i !in list.indices) return
        queue = list.map(source::resolve)
        index = i
    }

    /**
     * Pause while playing, resume while paused. While paused the banner keeps showing
     * "Paused" with a long hold instead of auto-hiding.
     */
    private fun togglePause() {
        val p = player ?: return
        if (p.playWhenReady) {
            p.pause()
            // 600,000 ms is ten minutes. The hold is cancelled early by hideBannerNow() on resume
            // or by any later reveal.
            showBanner("⏸  Paused — press Play to continue", 600_000)
        } else {
            p.play()
            hideBannerNow()
        }
    }

    private fun zap(delta: Int) {
        val n = queue.size
        // With zero or one channel there is nowhere to go, so zapping does nothing.
        if (n <= 1) return
        // Adding n keeps the value non-negative: with n=5, index 0 and delta -1 give (0-1+5)%5=4,
        // and index 4 with +1 gives 0.
        index = (index + delta + n) % n
        start()
    }

    /** Take the current show back to its beginning via the catch-up path. */
    fun startOver() {
        val ch = current ?: return
        // Start-over needs both archive days on the channel and catch-up support from the source.
        if (ch.archiveDays <= 0 || !source.supportsCatchup) {
            PlayerMessage.show(activity, "Start over isn't available on this channel", 3000)
            return
        }
        activity.lifecycleScope.launch {
            // The cached show is used while it has not ended. Otherwise one EPG entry is fetched,
            // and any failure becomes null.
            val now = nowShow?.takeIf { it.end > System.currentTimeMillis() }
                ?: runCatching { source.epg(ch, 1).firstOrNull() }.getOrNull()
            // An entry that has not started yet is rejected, which leads to the "start time isn't
            // known" message.
            val entry = now?.takeIf { it.start <= System.currentTimeMillis() }
            if (entry == null) {
                PlayerMessage.show(activity, "The current show's start time isn't known", 3000)
                return@launch
            }
            // The catch-up entry from the source is used only to build the URL; the banner keeps
            // the original entry.
            val entryWithRealId = source.catchupEntry(entry.title, entry.description, entry.start, entry.end)
            // If the source gives no URL, the coroutine ends without any message.
            val url = source.catchupUrl(ch, entryWithRealId) ?: return@launch
            // Say which show the archive is actually playing.
            PlaybackQueue.catchup = CatchupBanner(ch.name, ch.logo,
                entry.title, entry.description, entry.start, entry.end)
            // Hands playback to the activity as a one-item CATCHUP queue. The key combines the
            // channel id and the show's start time, so each show start gets its own key.
            activity.play(null, listOf(
                MediaItem("catchup:${ch.id}:${entry.start}", "${ch.name}: ${entry.title}",
                    ch.logo, url, Section.LIVE),
            ), 0, Players.Kind.CATCHUP)
        }
    }

    /** Tune to the channel numbered [n], looking it up at the source if it isn't queued. */
    private fun tuneToNumber(n: Int) {
        val pos = queue.indexOfFirst { it.num == n }
        // A queued match is tuned in place: tuneTo() is not called here, so onHistoryPick is not
        // called either.
        if (pos >= 0) { index = pos; start(); return }
        // Not in the viewing queue — ask the source for the full list.
        activity.lifecycleScope.launch {
            // Fetching the full live list can fail; a failure is treated the same as a missing
            // number.
            val target = runCatching { source.all(Section.LIVE).firstOrNull { it.num == n } }.getOrNull()
            if (target == null) { Toast.makeText(activity, "No channel $n", Toast.LENGTH_SHORT).show(); return@launch }
            // A channel found at the source is inserted after the current one by tuneTo().
            tuneTo(target)
        }
    }

    /** The show on air, from the last EPG load for the banner. */
    private var nowShow: EpgEntry? = null

    // ── info banner ─────────────────────────────────────────────────────────

    private fun fmt(t: Long) = timeFormat.format(Date(t))

    /** Hide the banner right away. */
    private fun hideBannerNow() {
        // The pending delayed hide is removed before running the hide now, so it cannot fire again
        // later; the 400 ms fade still plays.
        banner.removeCallbacks(hideBanner)
        hideBanner.run()
    }

    private fun showBanner(title: String, ms: Long) {
        // Text-only banners hide the logo; showChannelBanner() shows it again.
        bannerLogo.visibility = View.GONE
        bannerTitle.text = title
        bannerSub.text = ""
        revealBanner(ms)
    }

    private fun revealBanner(ms: Long) {
        // Removing the pending hide and the running animation lets a new reveal extend the display
        // time instead of being cut off by an older timer.
        banner.removeCallbacks(hideBanner)
        banner.animate().cancel()
        // A hidden banner starts at alpha 0 so it fades in; a visible one animates from its
        // current alpha.
        if (banner.visibility != View.VISIBLE) {
            banner.alpha = 0f; banner.visibility = View.VISIBLE
        }
        banner.animate().alpha(1f).setDuration(200).start()
        banner.postDelayed(hideBanner, ms)
    }

    private fun showChannelBanner(ch: MediaItem) {
        // Channels without a positive number get no prefix; otherwise the number is followed by
        // three spaces, for example "7   News".
        val num = if (ch.num > 0) "${ch.num}   " else ""
        bannerLogo.visibility = View.VISIBLE
        // The placeholder is used while loading, on error and when the logo is null.
        bannerLogo.load(ch.logo) { placeholder(R.drawable.ic_placeholder); error(R.drawable.ic_placeholder); fallback(R.drawable.ic_placeholder) }
        bannerTitle.text = num + ch.name
        bannerSub.text = ""
        // Show the channel right away; the programme line follows once the EPG loads.
        revealBanner(4_000)

        // The earlier EPG load is cancelled, so a slow result for a previous channel cannot fill
        // this banner.
        bannerJob?.cancel()
        // Any cancelled EPG job stays in bannerJob, and the banner shows only the channel.
        if (!source.supportsEpg) return // no guide — banner stays channel-only
        bannerJob = activity.lifecycleScope.launch {
            try {
                val show = source.epg(ch, 2)
                // After the suspend point, the channel may have changed, so a stale result is
                // dropped.
                if (current?.key != ch.key) return@launch
                val now = show.getOrNull(0) ?: return@launch
                // These values feed the track menu's end time and let startOver() skip a fetch
                // while the show is still running.
                showEnd = now.end
                nowShow = now
                val next = show.getOrNull(1)
                bannerSub.text = buildString {
                    append("Now   ${fmt(now.start)} – ${fmt(now.end)}   ${now.title}")
                    if (next != null) append("\nNext   ${fmt(next.start)}   ${next.title}")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job actually stops; the generic catch below
                // would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // No programme data: the banner stays channel-only.
            }
        }
    }

    // ── handoff + teardown ──────────────────────────────────────────────────

    fun stop() {
        Heartbeat.watching = ""
        watchdog.stop()
        FrameRate.reset(activity)
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // exitFullscreen() runs while the player still exists, so it can be switched back to the
        // preview before it is released.
        if (fullscreen) exitFullscreen()
        bannerJob?.cancel()
        // After release, the player is detached from both views, so neither keeps a reference to
        // the released instance.
        player?.release(); player = null
        preview.player = null; full.player = null
        hint.text = "Stop on a channel to preview it"; hint.visibility = View.VISIBLE
    }

    /** Resume preview playback after returning from another child activity. */
    fun resume() {
        // After stop(), a selected channel is started again. If a player still exists, only the
        // watchdog is restarted, and the stream is not reloaded.
        if (player == null && current != null) start() else if (player != null) watchdog.start()
    }
}
