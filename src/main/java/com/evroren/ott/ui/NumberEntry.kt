package com.evroren.ott.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Channel-number entry for the fullscreen player.
 *
 * Digit keys (top row or numpad) build a number of up to four digits, shown in
 * a badge at the top-right of the screen. The number is committed 1.5 s after
 * the last digit, or at once with Enter / DPAD center while a number is being
 * typed. A fifth digit starts a fresh number. Only numbers above zero are
 * passed to [onNumber].
 */
class NumberEntry(private val activity: Activity, private val onNumber: (Int) -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private var digits = ""
    private var badge: TextView? = null
    /**
     * One Runnable instance is kept, so removeCallbacks can cancel exactly the pending commit.
     */
    private val commit = Runnable { finish() }

    /** True while a partial number is being typed. */
    val typing get() = digits.isNotEmpty()

    /** Call for every key event in the activity's dispatchKeyEvent, and return
     *  its result. Returns true when the digit/Enter was consumed. */
    fun handle(event: KeyEvent): Boolean {
        // Both key ranges are contiguous, so the offset gives 0–9; -1 marks a non-digit key.
        val digit = when (event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> event.keyCode - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                event.keyCode - KeyEvent.KEYCODE_NUMPAD_0
            else -> -1
        }
        if (digit < 0) {
            // Enter/CENTER fires the partial number now if one is being typed.
            if (typing && (event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                // Only the key-down commits, but the matching key-up is also consumed, so neither
                // half of the Enter reaches other handlers.
                if (event.action == KeyEvent.ACTION_DOWN) finish()
                return true
            }
            return false
        }
        // Only the key-down adds a digit; other actions of a digit key are consumed too.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        // With four digits typed, the next digit replaces them: "1234" then 5 gives "5".
        if (digits.length >= 4) digits = ""   // 5th digit starts a fresh number
        digits += digit
        show()
        // Every digit restarts the 1.5 s countdown, so the commit fires 1.5 s after the last
        // digit.
        handler.removeCallbacks(commit)
        handler.postDelayed(commit, 1500)
        return true
    }

    private fun show() {
        // The badge is created once, added to the activity's content view and reused; later shows
        // only change its text and visibility.
        val tv = badge ?: TextView(activity).apply {
            textSize = 34f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            val h = 36
            setPadding(h, 14, h, 14)
            background = GradientDrawable().apply {
                setColor(0xCC000000.toInt())
                cornerRadius = 18f
            }
            activity.findViewById<ViewGroup>(android.R.id.content).addView(
                this,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                ).apply { setMargins(0, 40, 48, 0) }
            )
            elevation = 30f
            badge = this
        }
        tv.text = digits
        tv.visibility = View.VISIBLE
        tv.bringToFront()   // over the PlayerView's own overlays
    }

    private fun finish() {
        // After an Enter commit, this cancels the timer so it does not fire later with empty
        // digits.
        handler.removeCallbacks(commit)
        // At most four digits, so this always fits an Int; "007" gives 7 and "0000" gives 0, which
        // is dropped.
        val n = digits.toIntOrNull()
        digits = ""
        badge?.visibility = View.GONE
        if (n != null && n > 0) onNumber(n)
    }
}
