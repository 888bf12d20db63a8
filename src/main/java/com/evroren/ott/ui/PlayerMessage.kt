package com.evroren.ott.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.evroren.ott.R

/**
 * One transient message in the bottom-right corner of the video, shared so the
 * players show it the same way in the same place.
 *
 * Every show replaces the text and restarts the fade-out countdown instead of
 * stacking another message.
 */
object PlayerMessage {

    private const val TAG = "player_message"

    fun show(activity: Activity, text: String, ms: Long) {
        // Without a content FrameLayout, nothing is shown.
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        // The view is found by tag, so each activity holds one message view, created on first use.
        val tv = root.findViewWithTag<TextView>(TAG) ?: create(activity).also { root.addView(it) }

        tv.text = text
        // Cancel the previous fade so the new text gets its full time.
        (tv.getTag(R.id.tvOverlay) as? Runnable)?.let { tv.removeCallbacks(it) }
        // This stops a running fade-out, so its end action does not hide the new text.
        tv.animate().cancel()
        // Only a hidden view starts from alpha 0; a visible one fades up from its current alpha
        // without flicker.
        if (tv.visibility != View.VISIBLE) {
            tv.alpha = 0f
            tv.visibility = View.VISIBLE
        }
        tv.bringToFront()
        tv.animate().alpha(1f).setDuration(180).start()

        // After ms, the view fades out over 300 ms and is then set to GONE.
        val fade = Runnable { tv.animate().alpha(0f).setDuration(300).withEndAction { tv.visibility = View.GONE }.start() }
        tv.setTag(R.id.tvOverlay, fade)
        tv.postDelayed(fade, ms)
    }

    private fun create(a: Activity): TextView {
        val d = a.resources.displayMetrics.density
        return TextView(a).apply {
            tag = TAG
            visibility = View.GONE
            textSize = 16f
            setTextColor(0xFF15181D.toInt())
            maxWidth = dp(d, 440)
            setLineSpacing(0f, 1.1f)
            setPadding(dp(d, 16), dp(d, 11), dp(d, 16), dp(d, 11))
            background = GradientDrawable().apply {
                setColor(0xF2EEF1F5.toInt()); cornerRadius = 10f * d
            }
            elevation = 8 * d
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.BOTTOM
            )
                .apply { setMargins(dp(d, 32), dp(d, 32), dp(d, 32), dp(d, 32)) }
        }
    }

    /**
     * The result is truncated: 440 dp at density 2.0 gives 880 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()
}
