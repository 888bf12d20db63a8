/*
 * Builds a channel-guide dialog pinned to the left edge of the screen, shows one channel's
 * programme schedule in it, and lets the remote flip between channels without closing it. show
 * builds the views once and then calls load for the starting channel. load fills the header and
 * either renders cached entries through renderSchedule or starts a coroutine that fetches, caches
 * and then renders. The key listener, the row click listeners and the coroutine all share the
 * mutable index of the displayed channel, the epgCache map and the pending job, and all of these
 * live only as long as one call to show.
 */
package com.evroren.ott.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgEntry
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.RemoteConfig

import java.util.Date
import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A side guide panel shown over the left side of the player:
 *
 *  - the channel's programme list for the current channel (now + later), one focused
 *    row per programme, with the focused programme's description below
 *  - the currently-playing programme highlighted and progress-barred
 *  - OK watches / sets a reminder on a future programme, in place
 *  - LEFT / RIGHT flip through OTHER channels' lists without closing the panel
 */
object GuidePanel {

    /**
     * Does nothing when the activity is finishing or the channel list is empty. Otherwise it shows
     * the dialog and loads the channel at playing, clamped into range. onTune receives the index
     * of the channel the viewer chose to watch, and is always called after the dialog has been
     * dismissed.
     */
    fun show(
        activity: AppCompatActivity,
        source: ContentSource?,
        channels: List<MediaItem>,
        playing: Int,
        onTune: (index: Int) -> Unit,
    ) {
        if (activity.isFinishing || channels.isEmpty()) return
        val accent = RemoteConfig.current.accentColor
        val timeFmt = android.text.format.DateFormat.getTimeFormat(activity)
        // Tracks the channel currently displayed in the panel, not the one playing. A playing
        // value of 9 with 5 channels becomes 4.
        var index = playing.coerceIn(0, channels.size - 1)
        // A fetched page per channel, so flipping channels back and forth isn't a network round trip.
        val epgCache = HashMap<String, List<EpgEntry>>()
        // The in-flight guide fetch, if any. It is cancelled whenever another channel is loaded or
        // the dialog closes.
        var pending: Job? = null

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        fun dp(v: Int) = Ui.dp(activity, v.toFloat())
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xe6000000.toInt(), 0xb3000000.toInt()),
            )
            setPadding(dp(28), dp(24), dp(20), dp(20))
        }

        // Channel header — logo, number and name, and the channel's place in the list.
        val header = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val headerLogo = android.widget.ImageView(activity).apply { scaleType = android.widget.ImageView.ScaleType.FIT_CENTER }
        val headerTitle = TextView(activity).apply {
            textSize = 20f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        }
        val headerOn = TextView(activity).apply { textSize = 13f; setTextColor(0x99FFFFFF.toInt()) }
        header.addView(headerLogo, LinearLayout.LayoutParams(dp(64), dp(40)).apply { marginEnd = dp(12) })
        header.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(headerTitle); addView(headerOn)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(header)

        // Schedule column: one focusable row per programme.
        val scheduleLabel = TextView(activity).apply {
            textSize = 14f; setTextColor(0xB3FFFFFF.toInt()); setPadding(0, dp(10), 0, dp(4))
        }
        root.addView(scheduleLabel)
        val scheduleBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false; addView(scheduleBox) }
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ).apply { topMargin = dp(6) })

        // Focused-programme detail pane — description lives in exactly one place.
        val detail = TextView(activity).apply {
            textSize = 14f; setLineSpacing(0f, 1.2f); setTextColor(0xE6FFFFFF.toInt())
            maxLines = 5; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), dp(10), dp(4), 0)
        }
        root.addView(detail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(118)))

        root.addView(TextView(activity).apply {
            textSize = 12f; setTextColor(0x80FFFFFF.toInt())
            text = "◀ ▶ other channels    OK watch / remind    Back close"
            setPadding(dp(4), dp(6), 0, 0)
        })
        dialog.setContentView(root)

        fun focusedRowDescription(text: String?) {
            // Both a null and a blank description show the placeholder text.
            detail.text = text.orEmpty().ifBlank { "No description." }
        }

        // Rebuilds every row from scratch and gives focus to the first row. That focus change
        // fires its focus listener, so the detail pane follows the focused row.
        fun renderSchedule(entries: List<EpgEntry>) {
            scheduleBox.removeAllViews()
            val nowMs = System.currentTimeMillis()
            if (entries.isEmpty()) {
                scheduleLabel.text = "No guide information for this channel"
                detail.text = ""
                scheduleBox.addView(TextView(activity).apply {
                    text = "Watch this channel"; textSize = 17f; setTextColor(0xFFFFFFFF.toInt())
                    // With no entries, a single focusable row still exists so OK can tune to the
                    // channel.
                    isFocusable = true; background = rowBackground(accent, activity)
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    setOnClickListener { dialog.dismiss(); onTune(index) }
                })
                scheduleBox.getChildAt(0).requestFocus()
                return
            }
            scheduleLabel.text = "Guide"
            entries.forEachIndexed { i, entry ->
                val isNow = entry.start <= nowMs && entry.end > nowMs
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    isFocusable = true
                    background = rowBackground(accent, activity)
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    setOnClickListener {
                        // The clock is read again at click time, so a programme that has started
                        // since the rows were rendered is watched rather than offered as a
                        // reminder.
                        if (entry.start > System.currentTimeMillis()) {
                            // Copies index now, because LEFT or RIGHT may change index before the
                            // reminder callback runs.
                            val target = index
                            ReminderCenter.offer(activity, channels[index], entry.title, entry.start, entry.end, {
                                dialog.dismiss(); onTune(target)
                            })
                        } else {
                            dialog.dismiss(); onTune(index)
                        }
                    }
                    setOnFocusChangeListener { _, focused -> if (focused) focusedRowDescription(entry.description) }
                }
                val time = TextView(activity).apply {
                    text = (if (isNow) "NOW   " else "") +
                        "${timeFmt.format(Date(entry.start))} – ${timeFmt.format(Date(entry.end))}"
                    textSize = 13f
                    setTextColor(if (isNow) Ui.lighten(accent, 0.5f) else 0xB3FFFFFF.toInt())
                    if (isNow) setTypeface(typeface, Typeface.BOLD)
                }
                row.addView(time)
                row.addView(TextView(activity).apply {
                    text = entry.title; textSize = 17f; setTextColor(0xFFFFFFFF.toInt())
                    isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
                })
                // Requiring end greater than start keeps the division below from dividing by zero.
                if (isNow && entry.end > entry.start) {
                    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 1000
                        // Gives progress in thousandths. For start 1000, end 2000 and now 1250,
                        // the result is (250 × 1000) / 1000 = 250, so the bar is a quarter full.
                        progress = (((nowMs - entry.start) * 1000) / (entry.end - entry.start)).toInt()
                        progressTintList = android.content.res.ColorStateList.valueOf(Ui.lighten(accent, 0.3f))
                    }
                    row.addView(bar, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(4),
                    ).apply { topMargin = dp(4) })
                }
                scheduleBox.addView(row, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(2) })
                if (i == 0) row.requestFocus()
            }
        }

        // Switches the panel to channels[channelIndex]. The header updates at once, and the
        // schedule comes from the cache or from a new fetch.
        fun load(channelIndex: Int) {
            val item = channels[channelIndex]
            index = channelIndex
            // A channel numbered 7 and named News shows as "7  News". Channels with a number of 0
            // or less show only the name.
            headerTitle.text = (if (item.num > 0) "${item.num}  " else "") + item.name
            headerOn.text = if (channelIndex == playing) "Watching now"
                else "${channelIndex + 1} of ${channels.size}   ·   OK to watch"
            // Hides the logo when there is none. The image request below is queued either way.
            headerLogo.isVisible = item.logo != null
            val loader = Coil.imageLoader(headerLogo.context)
            loader.enqueue(ImageRequest.Builder(headerLogo.context)
                .data(item.logo).target(headerLogo).build())
            // Cancelled before the cache check, so an older fetch cannot keep running after the
            // viewer has moved on.
            pending?.cancel()
            // A cache hit renders straight away and skips the fetch.
            epgCache[item.key]?.let { renderSchedule(it); return }

            // Clear the previous channel's rows while this channel's guide is fetched.
            scheduleBox.removeAllViews(); detail.text = ""
            // Without a source that supports EPG, the empty state is shown. The scheduleLabel text is
            // set after renderSchedule so that it replaces the "No guide information" label which
            // renderSchedule writes.
            if (source == null || !source.supportsEpg) {
                renderSchedule(emptyList())
                scheduleLabel.text = "Guide information needs a username and password login"
                return
            }
            scheduleLabel.text = "Loading guide…"
            pending = activity.lifecycleScope.launch {
                // A failure is stored as an empty list, so returning to this channel during the
                // same showing gives the empty state without fetching again.
                val entries = try {
                    source.epg(item, 12)
                } catch (t: CancellationException) {
                    throw t
                } catch (_: Exception) {
                    emptyList()
                }
                epgCache[item.key] = entries
                // Renders only if the viewer is still on this channel and the dialog is still
                // open, so a slow reply cannot overwrite another channel's rows.
                if (index == channelIndex && dialog.isShowing) renderSchedule(entries)
            }
        }

        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Returning true consumes the key. LEFT and RIGHT wrap around the list: index 0 of 5
            // goes LEFT to (0 − 1 + 5) % 5 = 4, and index 4 goes RIGHT to 0. UP and DOWN are
            // consumed only when the first or last row already has focus. Otherwise they return
            // false, so normal focus movement happens between rows.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT ->
                    load((index - 1 + channels.size) % channels.size)
                KeyEvent.KEYCODE_DPAD_RIGHT ->
                    load((index + 1) % channels.size)
                // Swallow UP / DOWN at the top / bottom of the schedule so focus stays
                // inside the panel.
                KeyEvent.KEYCODE_DPAD_UP ->
                    if (scheduleBox.getChildAt(0)?.hasFocus() != true) return@setOnKeyListener false
                KeyEvent.KEYCODE_DPAD_DOWN ->
                    if (scheduleBox.getChildAt(scheduleBox.childCount - 1)?.hasFocus() != true)
                        return@setOnKeyListener false
                else -> return@setOnKeyListener false
            }
            true
        }
        // Stops any fetch that is still running once the panel closes.
        dialog.setOnDismissListener { pending?.cancel() }

        @Suppress("DEPRECATION")
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Clearing the dim flag leaves the player behind fully visible. The width of 440 dp,
            // the full height and the top-start gravity place the panel on the left.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setLayout(Ui.dp(activity, 440f), ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.START or Gravity.TOP)
        }
        dialog.show()
        // Runs after show so that the rows renderSchedule builds are attached to a visible window
        // when they request focus.
        load(index)
    }

    /**
     * Draws a focused row in the accent colour with its alpha forced to 0xcc and a white 2 dp
     * border. Every other state is transparent. The focused state is added first because a
     * StateListDrawable uses the first state that matches, and the empty state set matches
     * everything.
     */
    private fun rowBackground(accent: Int, context: android.content.Context): StateListDrawable =
        StateListDrawable().apply {
            val focused = android.graphics.drawable.GradientDrawable().apply {
                setColor((accent and 0x00ffffff) or 0xcc000000.toInt())
                cornerRadius = Ui.dp(context, 8f).toFloat()
                setStroke(Ui.dp(context, 2f), 0xFFFFFFFF.toInt())
            }
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), android.graphics.drawable.ColorDrawable(0))
        }
}
