package com.evroren.ott.ui

import android.content.Context
import android.media.AudioFormat
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.evroren.ott.BuildConfig
import com.evroren.ott.data.AppSettings

/** Single ExoPlayer factory for the whole app.
 *
 *  The load control uses the buffer preset picked by [AppSettings.bufferIndex].
 *  The audio sink is picked by [AppSettings.passthrough]:
 *  - off — advertise PCM only; everything is decoded on the box;
 *  - on — advertise AC-3/E-AC-3/DTS up to 8 channels;
 *  - anything else — the default renderer negotiation.
 *  Compatibility mode enables decoder fallback: if the preferred decoder
 *  fails to initialise, the renderer falls back to the next one. */
object PlayerFactory {

    // min buffer, max buffer, playback start, rebuffer start (ms)
    private val PRESETS = listOf(
        intArrayOf(1_000, 2_000, 250, 500),
        intArrayOf(2_000, 5_000, 400, 1_000),
        intArrayOf(5_000, 15_000, 600, 2_000),
        intArrayOf(30_000, 50_000, 900, 4_000),
        intArrayOf(60_000, 90_000, 1_200, 6_000),
        intArrayOf(90_000, 150_000, 1_500, 10_000)
    )

    fun create(ctx: Context, compat: Boolean): ExoPlayer {
        // The stored index must be 0..5; any other value throws here.
        val p = PRESETS[AppSettings.bufferIndex(ctx)]
        // DefaultLoadControl rejects a playback or rebuffer start above the min buffer, or a max
        // below the min; every preset keeps that order.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(p[0], p[1], p[2], p[3])
            .build()
        // Cross-protocol redirects let an http URL that redirects to https (or back) keep playing;
        // the connect timeout is 15 s and the read timeout 30 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(BuildConfig.USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        // The setting is read once per create, so a change applies only to players built
        // afterwards.
        val passthrough = AppSettings.passthrough(ctx)
        // "on" lists 16-bit PCM plus AC-3, E-AC-3 and DTS, with a channel limit of 8; "off" uses
        // the PCM-only default capabilities.
        val renderers = object : DefaultRenderersFactory(ctx) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink? = when (passthrough) {
                // off: advertise PCM only, so everything is decoded on the box.
                "off" -> DefaultAudioSink.Builder(context)
                    .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                    .setEnableFloatOutput(enableFloatOutput).build()
                // on: advertise the encoded formats so they pass through.
                "on" -> DefaultAudioSink.Builder(context)
                    .setAudioCapabilities(AudioCapabilities(
                        intArrayOf(
                            AudioFormat.ENCODING_PCM_16BIT,
                            AudioFormat.ENCODING_AC3,
                            AudioFormat.ENCODING_E_AC3,
                            AudioFormat.ENCODING_DTS
                        ), 8))
                    .setEnableFloatOutput(enableFloatOutput).build()
                // anything else: the default sink.
                else -> super.buildAudioSink(context, enableFloatOutput,
                    enableAudioTrackPlaybackParams)
            }
        }
            .setEnableDecoderFallback(compat)
            // Extension decoders are used, ranked after the platform decoders.
            .setExtensionRendererMode(
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        val extractors = DefaultExtractorsFactory()
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
        // DefaultDataSource sends http(s) URIs through httpFactory, so the user agent and timeouts
        // apply; local URIs are read directly.
        val player = ExoPlayer.Builder(ctx, renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, httpFactory), extractors))
            .build()
        // This runs before the player is returned, so it is in place before any media is set.
        ViewerPrefs.applyLanguages(ctx, player)
        return player
    }
}
