package com.evroren.ott.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Stall detection for playback. Ticks every [TICK_MS] while playing and
 * triggers [onRestart] on:
 *
 *  - BUFFERING continuously for [BUFFER_LIMIT_MS]
 *  - READY + playWhenReady, but no rendered frame for [FROZEN_LIMIT_MS]
 *    (no position change when the decoder reports no frame counters)
 *  - ENDED on a stream that [isLive] reports as live
 *  - IDLE with a player error latched
 *
 * Recovery is exponential-backoff paced (2s, 4s, 8s, ... capped at
 * [MAX_BACKOFF_MS]). Progressing playback for [HEALTHY_RESET_MS] clears the
 * streak.
 *
 * [noteSeek] holds off all detections for [SEEK_GRACE_MS]; a chain of seeks
 * stops extending the grace once it has run for [MAX_GRACE_RUN_MS].
 */
class StallWatchdog(
    private val player: () -> ExoPlayer?,
    private val isLive: () -> Boolean = { true },
    private val onRestart: (attempt: Int) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())

    private var running = false
    private var bufferingSince = 0L
    private var lastProgressAt = 0L
    private var lastFrames = -1
    private var lastPos = -1L

    /** While elapsedRealtime < this, detections are skipped entirely. */
    private var seekGraceUntil = 0L
    /** Start of the current chain of seek graces (0 = none). */
    private var graceRunStart = 0L
    /** Until this time [noteSeek] is ignored, so our own recovery jumps don't grant grace. */
    private var ignoreSeeksUntil = 0L

    // Recovery pacing.
    /** When the current progressing stretch began (0 = not healthy). */
    private var healthySince = 0L
    /** Consecutive recoveries without a [HEALTHY_RESET_MS] healthy stretch. */
    private var attempts = 0
    /** Earliest time the next recovery may fire (backoff gate). */
    private var nextAllowedAt = 0L
    /** When a player error was first seen in IDLE (0 = none). */
    private var failedSince = 0L

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            check()
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        if (running) return
        running = true
        reset()
        handler.postDelayed(tick, TICK_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /**
     * Mark our own upcoming seek as a recovery jump so [noteSeek] ignores it
     * for [AUTO_JUMP_MS].
     */
    fun noteAutoJump() {
        ignoreSeeksUntil = SystemClock.elapsedRealtime() + AUTO_JUMP_MS
    }

    /**
     * A user scrubbed. Hold off all detections for [SEEK_GRACE_MS]. The chain
     * is anchored to [graceRunStart]; once it has run longer than
     * [MAX_GRACE_RUN_MS], further seeks grant no grace. Calls inside our own
     * recovery window are dropped.
     */
    fun noteSeek() {
        val now = SystemClock.elapsedRealtime()
        if (now < ignoreSeeksUntil) return
        // A new chain starts when none is open or the last grace has lapsed; seeks inside an
        // active grace keep the old start.
        if (graceRunStart == 0L || now >= seekGraceUntil) graceRunStart = now
        // Example: seeks every 15 s from t=0 get grace at 0, 15, 30, 45 s; the one at 60 s is past
        // 45 s of chain and gets none.
        if (now - graceRunStart > MAX_GRACE_RUN_MS) return
        seekGraceUntil = now + SEEK_GRACE_MS
        lastProgressAt = now
        bufferingSince = 0
        lastFrames = -1
        lastPos = -1
    }

    fun reset() {
        val now = SystemClock.elapsedRealtime()
        lastFrames = -1
        lastPos = -1
        lastProgressAt = now
        bufferingSince = 0
        failedSince = 0
        healthySince = 0
        attempts = 0
        nextAllowedAt = 0
        seekGraceUntil = 0
        graceRunStart = 0
        // Seeks in the first AUTO_JUMP_MS after reset grant no grace.
        ignoreSeeksUntil = now + AUTO_JUMP_MS
    }

    private fun check() {
        val p = player() ?: return
        val now = SystemClock.elapsedRealtime()
        // Not actually playing: refresh the baselines and skip recovery.
        if (!p.playWhenReady) {
            lastProgressAt = now
            bufferingSince = 0
            return
        }
        // -1 when no video decoder counters exist; progress is then judged by position.
        val frames = p.videoDecoderCounters?.renderedOutputBufferCount ?: -1
        val pos = p.currentPosition

        // Grace: refresh baselines so no latched stalled state fires the
        // instant it ends, then sit out.
        if (now < seekGraceUntil) {
            lastProgressAt = now
            bufferingSince = 0
            lastFrames = frames
            lastPos = pos
            return
        }

        var stalled = false
        when (p.playbackState) {
            Player.STATE_IDLE -> {
                if (p.playerError != null) {
                    if (failedSince == 0L) failedSince = now
                    stalled = true
                }
                healthySince = 0
            }
            Player.STATE_BUFFERING -> {
                if (bufferingSince == 0L) bufferingSince = now
                if (now - bufferingSince >= BUFFER_LIMIT_MS) stalled = true
                healthySince = 0
            }
            Player.STATE_READY -> {
                bufferingSince = 0
                failedSince = 0
                // Progress = new rendered frames, or a moving position when
                // the decoder reports no frame counters.
                val progressed = (frames >= 0 && frames != lastFrames) ||
                    (frames < 0 && pos != lastPos)
                if (progressed) {
                    lastProgressAt = now
                    if (healthySince == 0L) healthySince = now
                    // Attempts clear only after 60 s since progress first resumed with no
                    // BUFFERING, IDLE or ENDED tick in between.
                    if (now - healthySince >= HEALTHY_RESET_MS) attempts = 0
                } else if (now - lastProgressAt >= FROZEN_LIMIT_MS) {
                    stalled = true
                }
            }
            // A live stream should never end.
            Player.STATE_ENDED -> {
                stalled = isLive()
                healthySince = 0
            }
        }

        lastFrames = frames
        lastPos = pos

        // Backoff gate: don't fire more often than the (exponential) window.
        if (!stalled || now < nextAllowedAt) return

        // Shift by attempts capped at 4: 2, 4, 8, 16 s, then 32 s clipped to 30 s for every later
        // attempt.
        val backoff = minOf(TICK_MS shl attempts.coerceAtMost(4), MAX_BACKOFF_MS)
        val attempt = ++attempts
        val resumeAt = now + backoff
        // The next recovery must also wait one frozen window past resume: a first attempt at t
        // allows another from t+8 s.
        nextAllowedAt = resumeAt + FROZEN_LIMIT_MS
        bufferingSince = 0
        // A future progress time keeps the frozen check quiet until resumeAt + FROZEN_LIMIT_MS.
        lastProgressAt = resumeAt // give the upcoming jump/recovery a clean runway
        healthySince = 0
        // The restart's own seek then cannot grant seek grace.
        noteAutoJump()
        onRestart(attempt)
    }

    companion object {
        private const val AUTO_JUMP_MS = 4_000L
        private const val BUFFER_LIMIT_MS = 10_000L
        private const val FROZEN_LIMIT_MS = 6_000L
        private const val HEALTHY_RESET_MS = 60_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val MAX_GRACE_RUN_MS = 45_000L
        private const val SEEK_GRACE_MS = 20_000L
        private const val TICK_MS = 2_000L
    }
}
