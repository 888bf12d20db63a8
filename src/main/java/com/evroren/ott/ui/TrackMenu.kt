/*
 * Builds and shows a TV-style settings overlay for an ExoPlayer. show() collects Entry boxes for
 * tracks, aspect, speed, channel history, subtitle style, sleep timer, stream info and
 * caller-supplied actions, lays them in a horizontal strip at the bottom of a transparent dialog,
 * and opens one options panel at a time above that strip. Each Entry holds lambdas, so the value
 * under a box and its option list are read again from the player and preferences whenever they are
 * needed. Picking an option runs its apply lambda, closes the panel and refreshes every box value.
 * Track rows come from trackOptions(), are labelled by label() and codec(), and are applied by
 * select(), which reads the appCtx that show() sets.
 */
package com.evroren.ott.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.evroren.ott.R
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Section

import java.util.Locale

/**
 * In-player settings popup, shown as a dialog over the player.
 *
 * One horizontal strip of big option boxes; the options panel sits ABOVE
 * the boxes.
 */
@UnstableApi
object TrackMenu {
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * Speed choices for non-live playback; a row is ticked only when its float equals the player's
     * current speed exactly, which holds after the Speed box set it through PlaybackParameters(s).
     */
    private val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

    private const val PREFS = "player_prefs"
    private const val KEY_RESIZE = "resize_mode"
    /**
     * Menu label paired with the AspectRatioFrameLayout mode it applies; the Aspect ratio box
     * ticks the pair whose mode equals view.resizeMode, and that mode is what gets saved under
     * KEY_RESIZE.
     */
    private val aspectModes = listOf(
        "Fit (original)" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
        "Stretch to fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
        "Zoom (crop)" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        "Fit width" to AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
        "Fit height" to AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
    )

    /**
     * Application context kept across calls to show(); it stays null until show() runs, and
     * select() skips remembering language preferences while it is null.
     */
    private var appCtx: Context? = null

    /** Restore the saved aspect for the player view. */
    fun applySavedAspect(view: PlayerView) {
        // Falls back to 0, which is RESIZE_MODE_FIT, when no aspect has been saved yet.
        view.resizeMode = view.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_RESIZE, 0)
    }

    /**
     * A single row in the options panel: selected draws the check mark and picks the row that gets
     * focus first, and apply runs when the row is clicked.
     */
    private class Option(val label: String, val selected: Boolean, val apply: () -> Unit)
    /**
     * One carousel box. [choices] returns the live option list (read fresh
     * whenever the box is opened — the current set/selection can change while
     * the player runs); `null` means "nothing to choose" and shows [empty]
     * instead of a panel.
     */
    private class Entry(
        val icon: Int,
        val title: String,
        val value: () -> String,
        val choices: () -> List<Option>?,
        val empty: String = "",
        val isInfo: Boolean = false,
    )

    /**
     * Builds the entry list, then the panel and the carousel views, wires the keys, and shows the
     * dialog with focus on the first box. The live flag decides which boxes appear: Speed only for
     * non-live playback, History, Start over and Multi-view only for live playback when their
     * handlers are supplied. Report appears whenever onReport is given. showEndMs is used only by
     * the Sleep timer box on live streams.
     */
    fun show(
        activity: Activity,
        player: ExoPlayer,
        view: PlayerView,
        live: Boolean,
        showEndMs: Long? = null,
        onStartOver: (() -> Unit)? = null,
        onMultiView: (() -> Unit)? = null,
        onReport: (() -> Unit)? = null,
        onPickChannel: ((MediaItem) -> Unit)? = null,
    ) {
        // Kept so select() can remember the viewer's track choices.
        appCtx = activity.applicationContext
        /**
         * Nothing is built or shown once the activity is finishing.
         */
        if (activity.isFinishing) return
        /**
         * The accent tints the focus ring of every box and option row through focusBg().
         */
        val accent = RemoteConfig.current.accentColor
        val entries = mutableListOf<Entry>()
        /**
         * When the stream has no supported audio track, choices gives null and the box shows the
         * empty message as a toast in place of a panel.
         */
        entries.add(Entry(
            R.drawable.ic_opt_audio, "Audio",
            value = { current(trackOptions(player, C.TRACK_TYPE_AUDIO), "Default") },
            choices = { trackOptions(player, C.TRACK_TYPE_AUDIO).takeIf { it.isNotEmpty() } },
            empty = "This stream has a single audio track",
        ))
        /**
         * Off is ticked when no text track is selected, and it is prepended to the track rows; it
         * is only offered when at least one subtitle track exists.
         */
        entries.add(Entry(
            R.drawable.ic_opt_subtitles, "Subtitles / CC",
            value = { current(trackOptions(player, C.TRACK_TYPE_TEXT), "Off") },
            choices = {
                val text = trackOptions(player, C.TRACK_TYPE_TEXT)
                if (text.isEmpty()) null
                else listOf(Option("Off", text.none { it.selected }) {
                    // The preference is stored before the player change, so the choice is kept
                    // even if the player update does not stick.
                    ViewerPrefs.rememberSubtitlesOff(activity)
                    // Clearing the text override and disabling the text type together turns
                    // captions off; select() re-enables the type when a track is picked later.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                }) + text
            },
            empty = "No subtitles or closed captions in this stream",
        ))
        // Quality: always a box; a single-quality stream says so instead of
        // showing a list.
        entries.add(Entry(
            R.drawable.ic_opt_video, "Video",
            value = { if (autoVideo(player)) "Auto" else current(trackOptions(player, C.TRACK_TYPE_VIDEO), "Auto") },
            choices = {
                val video = trackOptions(player, C.TRACK_TYPE_VIDEO)
                if (video.size <= 1) null
                else {
                    // Read once per opening, so every row in this panel agrees on whether Auto is
                    // active.
                    val currentAuto = autoVideo(player)
                    // With Auto active the player still selects some track, so that track's tick
                    // is suppressed below to keep Auto the only checked row.
                    listOf(Option("Auto", currentAuto) {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .build()
                    }) + video.map { Option(it.label, it.selected && !currentAuto, it.apply) }
                }
            },
            empty = "This stream has one video quality",
        ))
        /**
         * Aspect changes take effect on the PlayerView at once and are saved, so
         * applySavedAspect() restores them on later playback.
         */
        entries.add(Entry(
            R.drawable.ic_opt_aspect, "Aspect ratio",
            value = { aspectModes.firstOrNull { it.second == view.resizeMode }?.first ?: "Fit" },
            choices = {
                aspectModes.map { (name, mode) ->
                    Option(name, mode == view.resizeMode) {
                        view.resizeMode = mode
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putInt(KEY_RESIZE, mode).apply()
                    }
                }
            },
        ))
        /**
         * Speed is offered only for non-live playback.
         */
        if (!live) {
            entries.add(Entry(
                R.drawable.ic_opt_speed, "Speed",
                value = { fmtSpeed(player.playbackParameters.speed) },
                choices = {
                    speeds.map { s ->
                        Option(fmtSpeed(s), s == player.playbackParameters.speed) {
                            player.playbackParameters = PlaybackParameters(s)
                        }
                    }
                },
            ))
        }
        /**
         * Lists up to 10 live recents; the value count is capped at 10 to match take(10) in the
         * option list, and the first recent carries the "(now)" tag.
         */
        if (live && onPickChannel != null) {
            entries.add(Entry(
                R.drawable.ic_opt_history, "History",
                value = {
                    val n = Library.recents(activity).count { it.isLive }.coerceAtMost(10)
                    "$n channels"
                },
                choices = {
                    val recent = Library.recents(activity).filter { it.isLive }.take(10)
                    if (recent.isEmpty()) null
                    else recent.mapIndexed { i, ch ->
                        Option(
                            (if (ch.num > 0) "${ch.num}  " else "") + ch.name +
                                (if (i == 0) "   (now)" else ""),
                            false,
                        ) { onPickChannel(ch) }
                    } + Option("🗑  Clear history", false) {
                        // Clears only the LIVE section of recents, then confirms with a toast.
                        Library.clearRecents(activity, Section.LIVE)
                        toast(activity, "Channel history cleared")
                    }
                },
                empty = "No channels watched yet",
            ))
        }
        // Start over goes first when the caller supplies its handler.
        if (live && onStartOver != null) entries.add(0, Entry(
            R.drawable.ic_btn_play, "Start over",
            value = { "From the start" },
            choices = { listOf(Option("Play this show from the beginning", false) { onStartOver() }) },
        ))
        /**
         * Added after the Subtitle style box is defined? No: it is appended here, so it sits after
         * History and before Subtitle style in the strip.
         */
        if (live && onMultiView != null) entries.add(Entry(
            R.drawable.ic_opt_multiview, "Multi-view",
            value = { "Up to 4 channels" },
            choices = { listOf(Option("Open multi-view with this channel", false) { onMultiView() }) },
        ))

        /**
         * Each size or background choice is saved first and then applied to the view at once
         * through applySubtitleStyle().
         */
        entries.add(Entry(
            R.drawable.ic_opt_textsize, "Subtitle style",
            value = {
                val size = ViewerPrefs.subtitleSizes.firstOrNull {
                    // The value shows the saved size's name, or "Normal" when the saved fraction
                    // matches none of the listed sizes, plus " · box" when the background is on.
                    it.second == ViewerPrefs.subtitleSize(activity)
                }?.first ?: "Normal"
                size + if (ViewerPrefs.subtitleBackground(activity)) " · box" else ""
            },
            choices = {
                ViewerPrefs.subtitleSizes.map { (name, fraction) ->
                    Option("Size: $name", ViewerPrefs.subtitleSize(activity) == fraction) {
                        ViewerPrefs.setSubtitleSize(activity, fraction)
                        ViewerPrefs.applySubtitleStyle(view)
                    }
                } + listOf(
                    Option("Background box: On", ViewerPrefs.subtitleBackground(activity)) {
                        ViewerPrefs.setSubtitleBackground(activity, true)
                        ViewerPrefs.applySubtitleStyle(view)
                    },
                    Option("Background box: Off", !ViewerPrefs.subtitleBackground(activity)) {
                        ViewerPrefs.setSubtitleBackground(activity, false)
                        ViewerPrefs.applySubtitleStyle(view)
                    },
                )
            },
        ))
        /**
         * Off is ticked only while SleepTimer is inactive; the fixed durations are never ticked.
         * Labels: 15 gives "15 minutes", 60 gives "1h", 90 gives "1h 30m".
         */
        entries.add(Entry(
            R.drawable.ic_opt_sleep, "Sleep timer",
            value = { SleepTimer.label() },
            choices = {
                // The show's end is computed when the box opens; for live
                // streams it is passed in by the caller.
                val endAt = when {
                    // A live show end already in the past counts as unknown, so the End of this
                    // show row then only shows a toast.
                    live -> showEndMs?.takeIf { it > System.currentTimeMillis() }
                    // Remaining playback time, at the playing speed, is added to the wall clock when
                    // the box opens. Example: duration 3_600_000 and position 600_000 at 1x give
                    // now + 3_000_000 ms, or 50 minutes.
                    player.duration > 0 ->
                        System.currentTimeMillis() + ((player.duration - player.currentPosition) / player.playbackParameters.speed).toLong()
                    else -> null
                }
                listOf(Option("Off", !SleepTimer.active) { SleepTimer.cancel() }) +
                    listOf(15, 30, 60, 90, 120).map { min ->
                        val label = if (min < 60) "$min minutes"
                        else "${min / 60}h" + (if (min % 60 > 0) " ${min % 60}m" else "")
                        // The timer takes milliseconds: 90 minutes is 5_400_000 ms.
                        Option(label, false) {
                            SleepTimer.set(min * 60_000L)
                            toast(activity, "Sleep timer: $min minutes")
                        }
                    } + Option("End of this show", false) {
                        // endAt was fixed when the box opened, while the delay is measured against
                        // the clock at click time, so time spent in the panel is taken off.
                        if (endAt == null) toast(activity, "The show's end time isn't known")
                        else {
                            // At 2x the same 3_000_000 ms remaining becomes 1_500_000 ms of wall
                            // time, as endAt was divided by the speed.
                            SleepTimer.set(endAt - System.currentTimeMillis())
                            toast(activity, "Sleep timer: end of this show")
                        }
                    }
            },
        ))

        /**
         * The info box has no choices; openPanel() checks isInfo before calling choices, so the
         * null here never produces a toast.
         */
        entries.add(Entry(
            R.drawable.ic_opt_info, "Stream info",
            value = { info(player).first },
            choices = { null },
            isInfo = true,
        ))
        /**
         * Shown for both live and non-live playback, only when a report handler is given.
         */
        if (onReport != null) entries.add(Entry(
            R.drawable.ic_opt_report, "Report",
            value = { "Tell support" },
            choices = { listOf(Option("Report a problem with this", false) { onReport() }) },
        ))

        /**
         * One dialog per show() call; all views and state below belong to it.
         */
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val pad = dp(activity, 14)

        // Root: options panel ABOVE the carousel row.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(activity, 24), 0, dp(activity, 24), dp(activity, 28))
        }

        // Options panel: title + one-at-a-time list, capped at 300dp high.
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Dark panel fill with partial alpha, so the video shows faintly through it.
            background = round(0xD9101418.toInt(), dp(activity, 14).toFloat())
            setPadding(dp(activity, 10), dp(activity, 12), dp(activity, 10), dp(activity, 12))
            // Hidden until a box is opened; openPanel() makes it visible and closePanel() hides it
            // again.
            visibility = View.GONE
        }
        val panelTitle = TextView(activity).apply {
            textSize = 15f
            setTextColor(0xB3FFFFFF.toInt())
            setPadding(pad, 0, pad, dp(activity, 8))
        }
        // Scroll wrapper: long lists (channel history) scroll inside 300dp.
        val panelContent = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        /**
         * Whatever height the parent offers, the scroller measures with at most 300dp, so long
         * option lists scroll inside the panel.
         */
        val panelScroll = object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(dp(activity, 300), MeasureSpec.AT_MOST),
                )
            }
        }.apply { isVerticalScrollBarEnabled = false; addView(panelContent) }
        panel.addView(panelTitle)
        panel.addView(panelScroll)
        root.addView(
            panel,
            LinearLayout.LayoutParams(dp(activity, 480), WRAP).apply {
                bottomMargin = dp(activity, 12)
            },
        )

        val carousel = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = round(0x99000000.toInt(), dp(activity, 16).toFloat())
            setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8))
        }
        // Only as wide as the boxes need: fillViewport stays off so the
        // scroller wraps its content.
        val scroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            isHorizontalFadingEdgeEnabled = true
            setFadingEdgeLength(dp(activity, 48))
            isFillViewport = false
            addView(carousel)
        }
        root.addView(scroll, LinearLayout.LayoutParams(WRAP, WRAP))

        /**
         * Both lists are filled in entry order by the loop below, so titles[i] and boxes[i] belong
         * to entries[i]; titles holds each box's value line, not its title.
         */
        val titles = ArrayList<TextView>()
        val boxes = ArrayList<View>()
        /**
         * Index of the entry whose panel is open, or -1 when none is; the key listener and the box
         * clicks read it.
         */
        var openIndex = -1

        /**
         * Runs every Entry.value lambda again, so all boxes reflect the latest player and
         * preference state.
         */
        fun refreshValues() {
            entries.forEachIndexed { i, e -> titles[i].text = e.value() }
        }

        /**
         * Focus moves back to the box that owned the panel before openIndex is reset; resetting
         * first would leave no box to focus.
         */
        fun closePanel() {
            panel.visibility = View.GONE
            panelContent.removeAllViews()
            boxes.getOrNull(openIndex)?.requestFocus()
            openIndex = -1
        }

        /**
         * Rebuilds the panel from scratch on every opening, so the rows match the current tracks
         * and selection.
         */
        fun openPanel(index: Int) {
            val entry = entries[index]
            panelContent.removeAllViews()
            panelTitle.text = entry.title
            if (entry.isInfo) {
                panelContent.addView(
                    TextView(activity).apply {
                        text = info(player).second
                        textSize = 16f
                        setLineSpacing(0f, 1.3f)
                        setTextColor(0xFFFFFFFF.toInt())
                        setPadding(pad, dp(activity, 4), pad, dp(activity, 4))
                    },
                )
                openIndex = index
                panel.visibility = View.VISIBLE
                // openIndex is set before returning, so BACK and DOWN in the key listener see the
                // info panel as open.
                return // the box keeps focus; BACK or DOWN closes
            }
            // choices() is called here, at open time, so the lists reflect the current tracks; a
            // null result leaves the panel hidden and openIndex unchanged.
            val opts = entry.choices()
            if (opts == null) {
                toast(activity, entry.empty)
                return
            }
            // Enter the list on the current selection, else on the first row.
            var entryFocus: TextView? = null
            opts.forEach { opt ->
                val row = TextView(activity).apply {
                    text = (if (opt.selected) "✓   " else "      ") + opt.label
                    textSize = 17f
                    setTextColor(0xFFFFFFFF.toInt())
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                    isFocusable = true
                    setPadding(pad, dp(activity, 10), pad, dp(activity, 10))
                    background = focusBg(accent, dp(activity, 8).toFloat(), dp(activity, 2))
                    // A click applies the option, closes the panel and refreshes every value, then
                    // once more after 600 ms, and only if the dialog is still showing.
                    setOnClickListener {
                        opt.apply()
                        closePanel()
                        refreshValues()
                        // Refresh again shortly after, for settings that take
                        // effect with a delay.
                        carousel.postDelayed({
                            if (dialog.isShowing) refreshValues()
                        }, 600)
                    }
                }
                panelContent.addView(
                    row,
                    LinearLayout.LayoutParams(MATCH, WRAP),
                )
                // The first row is taken until a selected row appears, and a later selected row
                // replaces an earlier one. Example: Off (false), English (true), French (false)
                // gives focus to English.
                if (opt.selected || entryFocus == null) entryFocus = row
            }
            openIndex = index
            panel.visibility = View.VISIBLE
            entryFocus?.requestFocus()
        }

        entries.forEachIndexed { index, entry ->
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isFocusable = true
                setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 8))
                background = focusBg(accent, dp(activity, 12).toFloat(), dp(activity, 2))
                setOnClickListener {
                    // Clicking the box of the open panel closes it; clicking any other box
                    // replaces the panel content.
                    if (openIndex == index) closePanel() else openPanel(index)
                }
                // On focus, the scroller centres the box, clamped at 0. Example: scroller 1000
                // wide, box 120 wide at left 900 with padding 8 gives 908 - 440 = 468.
                onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) scroll.post {
                        val target = (v.left + carousel.paddingLeft -
                            (scroll.width - v.width) / 2).coerceAtLeast(0)
                        scroll.smoothScrollTo(target, 0)
                    }
                }
            }
            box.addView(
                ImageView(activity).apply {
                    setImageResource(entry.icon)
                },
                LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)),
            )
            box.addView(
                TextView(activity).apply {
                    text = entry.title
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(0xFFFFFFFF.toInt())
                    setSingleLine(true)
                    setPadding(0, dp(activity, 6), 0, 0)
                },
            )
            box.addView(
                TextView(activity).apply {
                    textSize = 12f
                    setTextColor(0xB3FFFFFF.toInt())
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER_HORIZONTAL
                    titles.add(this)
                },
                LinearLayout.LayoutParams(dp(activity, 96), WRAP),
            )
            boxes.add(box)
            carousel.addView(
                box,
                LinearLayout.LayoutParams(WRAP, WRAP).apply {
                    marginStart = dp(activity, 3)
                    marginEnd = dp(activity, 3)
                },
            )
        }
        /**
         * Called after the loop, once titles has one view per entry; an earlier call would index
         * past the list.
         */
        refreshValues()
        dialog.setContentView(root)
        // DPAD keys reach the dialog's key listener before any focused view —
        // so backing out of a panel and stepping along the row are decided
        // here, not in per-box listeners.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Handled keys return true so the default focus movement does not run; false leaves
            // the key to normal handling.
            val open = openIndex >= 0
            when {
                keyCode == KeyEvent.KEYCODE_BACK && open -> {
                    closePanel(); true
                }
                open && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) -> true // panel is open: hold position
                // DOWN leaves the panel from its LAST row (or at once for info);
                // elsewhere it moves through the rows as usual.
                open && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (entries[openIndex].isInfo) {
                        closePanel()
                        true
                    } else {
                        // When the panel holds no rows the child is null, and DOWN falls through
                        // to default handling.
                        val lastRow = panelContent.getChildAt(panelContent.childCount - 1)
                        if (lastRow != null && lastRow.hasFocus()) {
                            closePanel()
                            true
                        } else false
                    }
                }
                !open && (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN) -> true // no vertical escape from the shelf
                else -> false // default handling
            }
        }
        // Bottom overlay without the dim Dialogs bring, so the video
        // underneath stays visible.
        dialog.window?.apply {
            // With a transparent background and no dim, only the strip and panel cover the video.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // MATCH so the boxes center across the full width; the pill
            // inside wraps the boxes themselves (see the scroller above).
            setLayout(MATCH, WRAP)
            setGravity(Gravity.BOTTOM)
        }
        /**
         * The window must be showing before a box can take focus, so focus is requested after
         * show().
         */
        dialog.show()
        /**
         * The first box takes focus, which is Start over when it was inserted at index 0.
         */
        boxes.firstOrNull()?.requestFocus()
    }

    /**
     * Focus ring via StateListDrawable: accent fill with a white stroke when
     * focused, transparent otherwise.
     */
    private fun focusBg(accent: Int, radius: Float, strokePx: Int): StateListDrawable =
        StateListDrawable().apply {
            // StateListDrawable uses the first state that matches, so the focused state is added
            // before the empty catch-all state.
            addState(
                intArrayOf(android.R.attr.state_focused),
                GradientDrawable().apply {
                    // Keeps the accent's RGB and sets alpha 0xCC (204 of 255): accent 0xFF3366FF
                    // becomes 0xCC3366FF.
                    setColor((0xCC shl 24) or (accent and 0xFFFFFF)) // ~80% accent
                    cornerRadius = radius
                    setStroke(strokePx, 0xFFFFFFFF.toInt())
                },
            )
            // An empty state set matches every state, so unfocused views get a transparent
            // background.
            addState(IntArray(0), ColorDrawable(Color.TRANSPARENT))
        }

    private fun dp(activity: Activity, v: Int) = Ui.dp(activity, v.toFloat())

    private fun round(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    /**
     * Returns the first selected option's label, or dflt when none is selected or the list is
     * empty.
     */
    private fun current(options: List<Option>, dflt: String) =
        options.firstOrNull { it.selected }?.label ?: dflt

    /**
     * True when video is being chosen automatically, i.e. no video override
     * is set.
     */
    private fun autoVideo(player: ExoPlayer) = player.trackSelectionParameters
        .overrides.keys.none { it.type == C.TRACK_TYPE_VIDEO }

    /**
     * Builds one option per supported track of the given type across all groups. n counts only
     * supported tracks, so the fallback "Track n" numbers have no gaps. Only video is sorted, by
     * height, highest first; the sort is stable, so heights 720, 1080, 720 keep both 720 tracks in
     * their order after 1080. Audio and text keep the player's group order.
     */
    private fun trackOptions(player: ExoPlayer, type: Int): List<Option> {
        val out = ArrayList<Pair<Int, Option>>()
        var n = 0
        for (group in player.currentTracks.groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val f = group.getTrackFormat(i)
                out.add(f.height to Option(label(type, f, ++n), group.isTrackSelected(i)) {
                    select(player, type, group, i)
                })
            }
        }
        val sorted = if (type == C.TRACK_TYPE_VIDEO) out.sortedByDescending { it.first } else out
        return sorted.map { it.second }
    }

    /**
     * setOverrideForType replaces any earlier override of the same type, and re-enabling the type
     * undoes a previous subtitles Off.
     */
    private fun select(player: ExoPlayer, type: Int, group: Tracks.Group, index: Int) {
        // Remember the viewer's choice by language.
        appCtx?.let { ctx ->
            val lang = group.getTrackFormat(index).language
            // Only audio and text choices are remembered; a video choice is applied but not
            // stored.
            if (type == C.TRACK_TYPE_AUDIO) ViewerPrefs.rememberAudio(ctx, lang)
            if (type == C.TRACK_TYPE_TEXT) ViewerPrefs.rememberSubtitles(ctx, lang)
        }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
            .build()
    }

    /**
     * The language is dropped when blank or "und", and a tag whose display name is blank is kept
     * as the raw tag; "fr" shows as "French" in an English locale.
     */
    private fun label(type: Int, f: Format, n: Int): String {
        val lang = f.language
            ?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { Locale.forLanguageTag(it).displayLanguage.ifBlank { it } }
        return when (type) {
            C.TRACK_TYPE_AUDIO -> {
                // An unset channel count gives null, which listOfNotNull drops, so the row shows
                // no channel part.
                val ch = when (f.channelCount) {
                    1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; C.LENGTH_UNSET -> null
                    else -> "${f.channelCount} ch"
                }
                // Readable codec name rather than the raw MIME subtype.
                val codec = codec(f.sampleMimeType)
                // distinct() drops a repeated part, such as a label equal to the codec name.
                // Example: English, AAC, 6 channels gives "English · AAC · 5.1".
                listOfNotNull(f.label ?: lang ?: "Track $n", codec, ch).distinct().joinToString(" · ")
            }
            C.TRACK_TYPE_TEXT -> {
                // Unlabelled CEA-608/708 captions are numbered by channel so
                // the rows stay distinguishable.
                val cea = f.sampleMimeType == MimeTypes.APPLICATION_CEA608 ||
                    f.sampleMimeType == MimeTypes.APPLICATION_CEA708
                // Name order: the track label, then the language, then a generic name that depends
                // on whether the track is CEA captions.
                val name = f.label
                    ?: lang
                    ?: if (cea) "Closed captions" else "Subtitles $n"
                // An accessibility channel of 0 or less falls back to the running track number: an
                // unlabelled English CEA-608 track on channel 1 reads "English (CC1)".
                if (cea && f.label == null)
                    "$name (CC${if (f.accessibilityChannel > 0) f.accessibilityChannel else n})"
                else name
            }
            else -> listOfNotNull(
                if (f.height > 0) "${f.height}p" else "Track $n",
                f.bitrate.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f Mbps", it / 1_000_000f) },
                f.frameRate.takeIf { it > 0 }?.let { "${Math.round(it)} fps" },
            ).joinToString(" · ")
        }
    }

    /** MIME → readable codec name. */
    private fun codec(mime: String?): String? = when (mime) {
        // Known audio MIME types map to display names; null and unknown types give null, which
        // label() drops and info() replaces with the MIME subtype.
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "Dolby Digital"
        MimeTypes.AUDIO_E_AC3, "audio/eac3-joc" -> "Dolby Digital+"
        MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> "DTS"
        MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_MPEG_L2 -> "MP2/MP3"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_AC4 -> "AC-4"
        null -> null
        else -> null // unknown codec
    }

    private fun fmtSpeed(s: Float): String {
        // Whole speeds drop the decimal: 1f gives "1x", while 1.25f gives "1.25x" and 0.5f gives
        // "0.5x".
        val t = if (s == s.toInt().toFloat()) s.toInt().toString() else s.toString()
        return "${t}x"
    }

    /** (collapsed summary, detailed list) for the Info sheet. */
    private fun info(player: ExoPlayer): Pair<String, String> {
        // Reads the formats currently playing, so the summary and body describe the live stream,
        // not the track lists.
        val v = player.videoFormat
        val a = player.audioFormat
        // The summary is shown under the info box: "1920×1080", or "—" when there is no video
        // format or its height is not positive.
        val summary = if (v != null && v.height > 0) "${v.width}×${v.height}" else "—"
        val body = listOfNotNull(
            v?.let {
                "Video:  ${it.width}×${it.height}" +
                    (it.frameRate.takeIf { f -> f > 0 }?.let { f -> " @ ${Math.round(f)} fps" } ?: "") +
                    "   ${it.sampleMimeType?.substringAfter('/') ?: ""}"
            },
            a?.let {
                // A known codec name is used, otherwise the MIME subtype ("audio/mp4a-latm" gives
                // "mp4a-latm"), otherwise "?".
                val codec = codec(it.sampleMimeType) ?: it.sampleMimeType?.substringAfter('/') ?: "?"
                "Audio:  $codec   ${it.channelCount} ch   ${it.sampleRate} Hz"
            },
            "Buffered:  ${(player.bufferedPosition - player.currentPosition).coerceAtLeast(0) / 1000} s",
        ).joinToString("\n")
        return summary to body
    }

    /**
     * Short toast used for empty-box messages and action confirmations.
     */
    private fun toast(ctx: Context, msg: String) =
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
