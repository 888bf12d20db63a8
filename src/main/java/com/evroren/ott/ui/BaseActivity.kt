package com.evroren.ott.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Positions
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Sources

/** Shared polish applied to every screen: the operator-picked accent + common helpers. */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * The operator-chosen accent from the remote config — used for the highlights/glows.
     */
    val accent: Int get() = RemoteConfig.current.accentColor

    /**
     * Config is ensured before super.onCreate, so [accent] already reads RemoteConfig.current by
     * the time a subclass's onCreate body runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Ensure we have config.
        RemoteConfig.ensure(this)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() { super.onStart(); Heartbeat.screenShown(this) }
    /**
     * Mirrors onStart: the screen is reported hidden before the activity finishes stopping.
     */
    override fun onStop() { Heartbeat.screenHidden(); super.onStop() }

    /** The active playlist source; sends back to login if it's gone. Null ⇒ redirecting. */
    fun requireSource(): ContentSource? {
        val src = Sources.restore(this)
        if (src == null) {
            // CLEAR_TASK empties the back stack so Back cannot return here; callers must stop when
            // this returns null.
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish()
        }
        return src
    }

    /**
     * Pick an item of a queue's list to play. Items without a stream URL are filtered out of the
     * playable queue. For MOVIES and SERIES: a previous spot → dialog (Resume / From the beginning);
     * none → play immediately.
     */
    fun play(source: ContentSource?, list: List<MediaItem>, index: Int, kind: Players.Kind? = null) {
        val playable = list.filter { it.streamUrl != null }         // drop items with no stream
        // [index] points into the unfiltered list. For [A(no url), B, C] with index 1, B sits at 0
        // in playable. An out-of-range index or a stream-less item plays nothing.
        val startIdx = playable.indexOf(list.getOrNull(index) ?: return)
        if (startIdx < 0) return
        val resolvedFirst = source?.resolve(playable[startIdx]) ?: playable[startIdx]
        val k = kind ?: Players.kindFor(resolvedFirst)
        // Only movies and series offer a resume point; other kinds always start at 0.
        val saved = if (k == Players.Kind.MOVIES || k == Players.Kind.SERIES) Positions.get(this, resolvedFirst.key) else null
        if (saved == null) { launchPlayback(source, playable, startIdx, k, 0L); return }
        AlertDialog.Builder(this).setTitle(resolvedFirst.name)
            .setItems(arrayOf("Resume from ${Positions.format(saved)}", "Start from the beginning")) { _, which ->
                launchPlayback(source, playable, startIdx, k, if (which == 0) saved else 0L)
            }.show()
    }

    /**
     * Install the queue, then play at [start]. Uses the in-app player by default — or the external
     * app for the chosen content type when one is configured. [startMs] resumes at a position;
     * 0 starts from the beginning.
     */
    fun launchPlayback(source: ContentSource?, playable: List<MediaItem>, start: Int, k: Players.Kind, startMs: Long) {
        // Clears any leftover series context so a non-series queue never carries it.
        if (k != Players.Kind.SERIES) PlaybackQueue.series = null
        val resolvedFirst = source?.resolve(playable[start]) ?: playable[start]
        val choice = Players.choice(this, k)
        if (Players.isExternal(choice)) {
            // Catch-up playback is never added to recents.
            if (k != Players.Kind.CATCHUP) Library.addRecent(this, resolvedFirst)
            // Returns without launching when the resolved item has no stream URL.
            Players.launchExternal(this, resolvedFirst.streamUrl ?: return, resolvedFirst.name, choice, startMs)
            return
        }
        // The queue holds resolved items and keeps the same start index as playable.
        PlaybackQueue.set(playable.map { source?.resolve(it) ?: it }, start)
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("kind", k.name).putExtra("start_ms", startMs))
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** Open a YouTube trailer (a bare YouTube key or a YouTube URL) in the YouTube app,
     *  falling back to the browser. */
    fun openTrailer(t: String) {
        // Takes the "v" query parameter, then the last path segment, then the whole string.
        val key = if (t.startsWith("http")) (Uri.parse(t).getQueryParameter("v") ?: Uri.parse(t).lastPathSegment ?: t) else t
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$key"))) }
        catch (_: ActivityNotFoundException) {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key"))) }
            catch (_: ActivityNotFoundException) { toast("Install the YouTube app to watch trailers") }
        }
    }
}
