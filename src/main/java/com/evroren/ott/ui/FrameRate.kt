package com.evroren.ott.ui

import android.app.Activity
import android.os.Build

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.evroren.ott.data.AppSettings

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Match-frame-rate: once the first video frame is rendered and its fps is known, switch the
 * display to the supported mode of the same resolution whose refresh rate fits it best.
 * Only active when enabled in AppSettings; reset() clears the preferred display mode again.
 */
object FrameRate {

    fun attach(activity: Activity, player: ExoPlayer) {
        // Display modes and preferredDisplayModeId need API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (!AppSettings.matchFrameRate(activity)) return
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                val fr = player.videoFormat?.frameRate ?: return
                // Skips an unset or non-positive frame rate, which would make the score
                // calculation meaningless.
                if (fr > 0f) match(activity, fr)
            }
        })
    }

    private fun match(activity: Activity, fps: Float) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // activity.display exists only from API 30. Older releases use the window manager's
        // default display.
        val display = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else null)
            ?: activity.windowManager.defaultDisplay ?: return
        val current = display.mode
        // Only modes with the current resolution are considered, so only the refresh rate can
        // change.
        val best = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .minByOrNull { matchScore(fps, it.refreshRate) } ?: return
        // Below 1.5 means an exact 1× match, or a 2× match within 0.5%. Examples: 23.976 fps on 24
        // Hz scores 0.1, and 30 fps on 60 Hz scores 1. 24 fps on 60 Hz scores 52 and is rejected.
        if (matchScore(fps, best.refreshRate) > 1.5f) return // no fitting refresh rate; leave as-is
        if (best.modeId == current.modeId) return            // already active
        val lp = activity.window.attributes
        lp.preferredDisplayModeId = best.modeId
        // The change only takes effect when the attributes are assigned back to the window.
        activity.window.attributes = lp
    }

    /** Lower is better: rewards an integer multiple of the fps (e.g. 30→60), else fractional distance. */
    private fun matchScore(fps: Float, refresh: Float): Float {
        val mult = (refresh / fps).roundToInt()
        // A refresh rate below half the fps rounds to 0 and is never chosen.
        if (mult < 1) return Float.MAX_VALUE
        return (mult - 1) + abs(refresh / fps - mult) * 100f
    }

    fun reset(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val lp = activity.window.attributes
        // 0 means no preferred mode. The attributes are written only when a preference is actually
        // set.
        if (lp.preferredDisplayModeId != 0) {
            lp.preferredDisplayModeId = 0
            activity.window.attributes = lp
        }
    }
}
