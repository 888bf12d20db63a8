/*
 * Builds the app's shared look: `shape` makes one rounded `GradientDrawable`, `states` stacks
 * those into a `StateListDrawable`, and each public background function picks the fill and rim for
 * the focused, selected and default states. `animateLogo` and `stopLogo` share a running pulse
 * animator through the view tag `R.id.tag_pulse`, so either can cancel what the other started.
 * `unlockAdult` runs the PIN dialog from `askPin` and checks the entry with `Parental`. The
 * `RecyclerView` extension scrolls to a row and keeps retrying until that row's view exists to
 * take focus.
 */
package com.evroren.ott.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.Parental

/** Small view/drawable helpers shared across activities. */
object Ui {
    /**
     * Adds 0.5 before truncating, so it rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
     * plus 0.5 gives 5 px.
     */
    fun dp(ctx: Context, v: Float): Int =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Blends toward white by fraction `f`, so 0 keeps `c` and 1 gives pure white; darken does the
     * same toward black.
     */
    fun lighten(c: Int, f: Float): Int = ColorUtils.blendARGB(c, Color.WHITE, f)
    fun darken(c: Int, f: Float): Int = ColorUtils.blendARGB(c, Color.BLACK, f)

    private fun shape(ctx: Context, fill: Int, radiusDp: Float, stroke: Int? = null, strokeDp: Float = 0f) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            // A rim is drawn only when a stroke color is passed, so fill-only shapes ignore
            // `strokeDp`.
            stroke?.let { setStroke(dp(ctx, strokeDp), it) }
        }

    /**
     * A `StateListDrawable` uses the first entry whose states match, so order matters: a view that
     * is both focused and selected shows `focused`.
     */
    private fun states(focused: Drawable, selected: Drawable?, normal: Drawable) =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            selected?.let { addState(intArrayOf(android.R.attr.state_selected), it) }
            // The empty state set matches every view, so it must be added last or it would hide
            // the entries after it.
            addState(intArrayOf(), normal)
        }

    /** Category tile: accent when normal, lighter accent with a white rim when focused. */
    fun tileBg(ctx: Context, accent: Int): StateListDrawable {
        val focused = shape(ctx, lighten(accent, 0.12f), 10f, Color.WHITE, 3f)
        val normal = shape(ctx, accent, 10f)
        return states(focused, null, normal)
    }

    fun pillBg(ctx: Context, accent: Int): GradientDrawable = shape(ctx, accent, 22f)

    /** Side-nav item: darker accent + rim when focused, transparent otherwise. */
    fun navItemBg(ctx: Context, accent: Int): StateListDrawable {
        val focused = shape(ctx, darken(accent, 0.35f), 18f, Color.WHITE, 2f)
        val normal = shape(ctx, Color.TRANSPARENT, 18f)
        return states(focused, null, normal)
    }

    /** Grid row: accent fill when focused, surface fill with a lighter-accent rim when selected. */
    fun rowBg(ctx: Context, accent: Int): StateListDrawable {
        val focused = shape(ctx, accent, 10f)
        val selected = shape(ctx, res(ctx, R.color.surface_hi), 10f, lighten(accent, 0.3f), 2f)
        val normal = shape(ctx, Color.TRANSPARENT, 10f)
        return states(focused, selected, normal)
    }

    /** Card with surface fill, changing to a lighter surface with a white rim when focused. */
    fun cardBg(ctx: Context): StateListDrawable {
        val focused = shape(ctx, res(ctx, R.color.surface_hi), 10f, Color.WHITE, 3f)
        val normal = shape(ctx, res(ctx, R.color.surface), 10f)
        return states(focused, null, normal)
    }

    /** Poster tile: white when focused, transparent otherwise. */
    fun posterBg(ctx: Context): StateListDrawable {
        val focused = shape(ctx, Color.WHITE, 8f)
        val normal = shape(ctx, Color.TRANSPARENT, 8f)
        return states(focused, null, normal)
    }

    /** Filled button: accent with a white rim when focused, darker accent when selected. */
    fun buttonBg(ctx: Context, accent: Int): StateListDrawable {
        val focused = shape(ctx, accent, 10f, Color.WHITE, 2f)
        val normal = shape(ctx, darken(accent, 0.25f), 10f)
        val dim = shape(ctx, res(ctx, R.color.surface_hi), 10f)
        // The darker accent is the selected look and the surface fill is the default, so an
        // unselected, unfocused button looks dimmed.
        return states(focused, normal, dim)
    }

    /** Text button: background only when focused or selected, transparent otherwise. */
    fun focusOnlyBg(ctx: Context, accent: Int): StateListDrawable {
        val focused = shape(ctx, accent, 10f, Color.WHITE, 2f)
        val normal = shape(ctx, darken(accent, 0.25f), 10f)
        val dim = shape(ctx, Color.TRANSPARENT, 10f)
        // Same states as `buttonBg`, but the default is transparent, so only focus or selection
        // shows a background.
        return states(focused, normal, dim)
    }

    /** Tile inside a grid that gets the surface color when focused. */
    fun gridRowBg(ctx: Context): StateListDrawable {
        val focused = shape(ctx, res(ctx, R.color.surface), 8f)
        val normal = shape(ctx, Color.TRANSPARENT, 8f)
        return states(focused, null, normal)
    }

    /** A bold header row of a list, in a light tint of [accent]. */
    fun listHeader(ctx: Context, accent: Int): TextView = TextView(ctx).apply {
        // `textSize` is in sp here, so it scales with the user's font setting.
        textSize = 15f
        setTextColor(lighten(accent, 0.45f))
        setTypeface(typeface, Typeface.BOLD)
        val dp = dp(ctx, 1f)
        // The padding is one rounded dp multiplied, so at density 1.5 one dp rounds to 2 px and
        // the sides get 24 px.
        setPadding(dp * 12, dp * 12, dp * 12, dp * 4)
        // Headers cannot take focus, so D-pad movement lands on the rows below them.
        isFocusable = false
        // `RecyclerView` layout params let the header be added directly as an item view that fills
        // the row width.
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun res(ctx: Context, id: Int): Int =
        ContextCompat.getColor(ctx, id)

    fun unlockAdult(activity: AppCompatActivity, onUnlocked: () -> Unit) {
        // `askPin` calls back only with exactly four digits. The session flag is set before
        // `onUnlocked` runs, so the callback already sees the unlocked state.
        askPin(activity, "Enter parental PIN") { pin ->
            if (Parental.check(activity, pin)) { Parental.unlockedThisSession = true; onUnlocked() }
            else Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show()
        }
    }

    /** Fade/scale in the logo, then keep it pulsing until stopLogo is called. */
    fun animateLogo(v: View) {
        // Cancels any entrance or pulse still running, so calling this again restarts cleanly
        // instead of stacking animations.
        stopLogo(v)
        v.alpha = 0f
        v.scaleX = 0.82f
        v.scaleY = 0.82f
        // 650 ms entrance from 82% scale and invisible to full size, slightly overshooting. The
        // end action runs only if this animation is not cancelled, so `stopLogo` during the
        // entrance also prevents the pulse.
        v.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(650).setInterpolator(OvershootInterpolator(1.2f))
            .withEndAction {
                val breathe = ObjectAnimator.ofPropertyValuesHolder(
                    v,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.78f)
                ).apply {
                    duration = 1100
                    // With `REVERSE`, each 1100 ms pass is followed by one back, so a full breath
                    // takes 2.2 s and repeats until cancelled.
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                }
                // Stored on the view so `stopLogo` can find and cancel this animator later.
                v.setTag(R.id.tag_pulse, breathe)
                breathe.start()
            }.start()
    }

    fun stopLogo(v: View) {
        v.animate().cancel()
        (v.getTag(R.id.tag_pulse) as? Animator)?.cancel()
        v.setTag(R.id.tag_pulse, null)
        // Cancelling leaves the properties mid-animation, so they are reset to their resting
        // values.
        v.alpha = 1f
        v.scaleX = 1f
        v.scaleY = 1f
    }

    /** Scale the view up while it has focus. */
    fun focusZoom(v: View, scale: Float = 1.06f) {
        // Replaces any focus listener already set on the view.
        v.setOnFocusChangeListener { view, hasFocus ->
            val s = if (hasFocus) scale else 1f
            view.animate().scaleX(s).scaleY(s).setDuration(120).start()
        }
    }

    fun askPin(activity: AppCompatActivity, title: String, onPin: (String) -> Unit) {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // Typing stops at four characters. The OK check below still rejects shorter entries.
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = "4 digits"
        }
        val pad = dp(activity, 20f)
        val container = FrameLayout(activity).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("OK") { _, _ ->
                val pin = input.text.toString()
                // The dialog closes on OK either way, so a short PIN shows the toast and the user
                // must open the dialog again.
                if (pin.length == 4) onPin(pin)
                else Toast.makeText(activity, "The PIN must be 4 digits", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
        input.requestFocus()
    }
}

/** Scroll to `pos`, then focus the row once its view is bound, retrying every 60 ms. */
fun RecyclerView.focusPosition(pos: Int, attempts: Int = 10) {
    // Negative positions, such as `RecyclerView.NO_POSITION`, are ignored.
    if (pos < 0) return
    scrollToPosition(pos)
    // The row is laid out only after the scroll, so the lookup is posted instead of done at once.
    post(object : Runnable {
        var left = attempts
        override fun run() {
            val holder = findViewHolderForAdapterPosition(pos)
            // With the default of 10, the lookup runs at most ten times, with nine 60 ms waits,
            // about 540 ms in all. An `attempts` value of 1 or less tries only once.
            if (holder != null) holder.itemView.requestFocus()
            else if (--left > 0) postDelayed(this, 60)
        }
    })
}
