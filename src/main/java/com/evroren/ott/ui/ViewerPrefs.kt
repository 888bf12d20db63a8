package com.evroren.ott.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

/**
 * The viewer's remembered choices, kept on this device: the audio language they like,
 * whether subtitles are wanted (and the language), and the readability options for the
 * subtitle text.
 *
 * Nothing here changes the picture or sound itself — it only chooses which of the
 * tracks a stream offers, and which size and style to draw them in.
 */
object ViewerPrefs {

    /**
     * Preset text sizes, expressed as scales relative to the default text size.
     */
    val subtitleSizes: List<Pair<String, Float>> = listOf(
        "Small" to 0.8f,
        "Normal" to 1.0f,
        "Large" to 1.3f,
        "Extra large" to 1.6f,
    )

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("viewer_prefs", Context.MODE_PRIVATE)

    /** Preferred audio language, or null to leave it to the player. */
    fun audioLanguage(ctx: Context): String? = prefs(ctx).getString("audio_lang", null)

    /** Preferred subtitle language, or null when none has been chosen yet. */
    fun textLanguage(ctx: Context): String? = prefs(ctx).getString("text_lang", null)

    /** True when the viewer has turned subtitles off. */
    fun subtitlesOff(ctx: Context): Boolean = prefs(ctx).getBoolean("subs_off", false)

    /** The subtitle text scale. */
    fun subtitleSize(ctx: Context): Float = prefs(ctx).getFloat("sub_size", 1.0f)

    /** Whether subtitle text is drawn on a translucent dark background. */
    fun subtitleBackground(ctx: Context): Boolean = prefs(ctx).getBoolean("sub_bg", false)

    fun rememberAudio(ctx: Context, lang: String?) {
        if (lang.isNullOrBlank() || lang == "und") return
        prefs(ctx).edit().putString("audio_lang", lang).apply()
    }

    fun rememberSubtitles(ctx: Context, lang: String?) {
        prefs(ctx).edit().putBoolean("subs_off", false).also {
            if (!lang.isNullOrBlank() && lang != "und") it.putString("text_lang", lang)
        }.apply()
    }

    fun rememberSubtitlesOff(ctx: Context) {
        prefs(ctx).edit().putBoolean("subs_off", true).apply()
    }

    fun setSubtitleSize(ctx: Context, size: Float) {
        prefs(ctx).edit().putFloat("sub_size", size).apply()
    }

    fun setSubtitleBackground(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("sub_bg", on).apply()
    }

    /**
     * Push the remembered audio and subtitle choices into the player as preferences.
     * "Preferred", not "force": we select from the tracks a stream actually has, so a
     * stream that lacks the language still plays with its own default.
     */
    fun applyLanguages(ctx: Context, player: ExoPlayer) {
        val params = player.trackSelectionParameters.buildUpon()
        audioLanguage(ctx)?.let { params.setPreferredAudioLanguage(it) }
        if (subtitlesOff(ctx)) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            textLanguage(ctx)?.let { params.setPreferredTextLanguage(it) }
        }
        player.trackSelectionParameters = params.build()
    }

    /** Apply the viewer's size and style to the player's subtitle view. */
    fun applySubtitleStyle(view: PlayerView) {
        val subtitleView = view.subtitleView ?: return
        val ctx = view.context
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * subtitleSize(ctx))
        val style = CaptionStyleCompat(
            Color.WHITE,
            if (subtitleBackground(ctx)) 0xB3000000.toInt() else Color.TRANSPARENT,
            Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            Color.BLACK,
            Typeface.DEFAULT_BOLD,
        )
        subtitleView.setStyle(style)
    }
}
