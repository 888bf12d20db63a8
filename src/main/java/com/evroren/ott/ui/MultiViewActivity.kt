/*
 * Builds a 2x2 grid of four player tiles and lets the user fill each tile with a live channel
 * picked from categories or from the list passed to open. A click on a tile goes through canUse,
 * pickChannel and showChannels to setChannel, which resolves a stream URL and starts that tile's
 * own ExoPlayer. Screens 2 to 4 resolve through a saved line, while screen 1 uses the login. The
 * focused index is shared state: focus and setChannel give full volume only to that tile. open
 * must run first to set the companion's start channel and choices, and clear releases tiles on
 * remove, full screen, back and onStop.
 */
package com.evroren.ott.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.Heartbeat
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.MultiViewLines
import com.evroren.ott.data.Parental
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Section
import com.evroren.ott.data.XtreamSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Multi-view: up to four live channels at once in a 2x2 grid.
 *
 * Screen 1 plays on the login itself; each extra screen needs its own saved line.
 * Each tile shows a readable message when its player fails.
 */
class MultiViewActivity : BaseActivity() {

    /**
     * State for one grid cell. player and channel are null while the tile is empty; setChannel
     * sets them and clear resets them together.
     */
    inner class Tile(
        val frame: FrameLayout,
        val view: PlayerView,
        val label: TextView,
    ) {
        var player: ExoPlayer? = null
        var channel: MediaItem? = null
    }

    private val tiles = ArrayList<Tile>()
    /**
     * Index into tiles of the tile that has sound and the white border. It starts at 0.
     */
    private var focused = 0
    private lateinit var source: ContentSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When requireSource gives null, onCreate returns right after super, so no grid is built
        // and tiles stays empty.
        source = requireSource() ?: return
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val dp = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
            // Sizes are dp converted to pixels: on a density 2.0 screen, 4dp becomes 8px.
            setPadding((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt())
        }
        for (row in 0 until 2) {
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (col in 0 until 2) {
                // Numbers tiles 0 to 3 in reading order, so row 1, col 0 gives 2, the bottom-left
                // tile. The listeners below capture this value.
                val index = row * 2 + col
                val frame = FrameLayout(this).apply {
                    isFocusable = true
                    setPadding((3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt())
                }
                val pv = PlayerView(this).apply {
                    useController = false
                    isFocusable = false
                    resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(0xFF000000.toInt())
                }
                frame.addView(pv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                val label = TextView(this).apply {
                    textSize = 15f
                    setTextColor(0xFFFFFFFF.toInt())
                    setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
                    gravity = Gravity.CENTER
                    text = "+  Add a channel"
                }
                frame.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                // Tiles are added in the same order as index, so tiles[index] is the tile the
                // listeners refer to.
                tiles.add(Tile(frame, pv, label))
                frame.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) focus(index) }
                frame.setOnClickListener { onTileClick(index) }
                // Width 0 with weight 1 splits each row evenly between its two tiles. The row's
                // layout params do the same for height.
                line.addView(frame, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
            root.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)

        // Tell each empty extra screen up front that it needs a line.
        for (i in 1 until tiles.size) {
            // Starts at 1 because screen 0 never needs a line.
            if (lineFor(i) == null) {
                tiles[i].label.text = "Screen ${i + 1}: add a line in\nSettings → General → Multi-view lines"
            }
        }

        // startChannel comes from open and goes to screen 0, which needs no line, so canUse lets
        // it through.
        startChannel?.let { setChannel(0, it) }
        tiles[0].frame.requestFocus()
        focus(0)
    }

    private fun focus(index: Int) {
        focused = index
        tiles.forEachIndexed { i, t ->
            t.frame.background = if (i == index) GradientDrawable().apply {
                setStroke((3 * resources.displayMetrics.density).toInt(), 0xFFFFFFFF.toInt())
            } else null
            // Only the focused screen keeps its sound.
            t.player?.volume = if (i == index) 1f else 0f
        }
    }

    /** The saved line for screen [index]; screen 0 always uses the login itself (null). */
    private fun lineFor(index: Int): MultiViewLines.Line? =
        if (index == 0) null else MultiViewLines.get(this, index - 1)

    /** Whether screen [index] has what it needs before we let anything load. */
    private fun canUse(index: Int): Boolean {
        // Screen 0 always passes. Extra screens need an XtreamSource login and a saved line at
        // index - 1, otherwise the user gets a toast and false. The source check runs first, so
        // the cast in setChannel holds whenever a line exists.
        if (index == 0) return true
        if (source !is XtreamSource) {
            toast("Multi-view needs a username and password login")
            return false
        }
        if (lineFor(index) == null) {
            tiles[index].label.text =
                "Screen ${index + 1} needs its own line\nSettings → General → Multi-view lines"
            toast("Screen ${index + 1} needs its own line. Add one in Settings → General → Multi-view lines")
            return false
        }
        return true
    }

    private fun onTileClick(index: Int) {
        val tile = tiles[index]
        val ch = tile.channel
        // An empty tile goes straight to picking a channel; a filled tile shows the three-item
        // menu instead.
        if (ch == null) {
            if (canUse(index)) pickChannel(index)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(ch.name)
            .setItems(arrayOf("Watch full screen", "Change channel", "Remove from multi-view")) { _, which ->
                when (which) {
                    0 -> {
                        // Releases every tile before handing the channel to play, so no grid
                        // player keeps running behind full screen; finish then closes the grid.
                        releaseAll()
                        play(source, listOf(ch), 0, Players.Kind.LIVE)
                        finish()
                    }
                    1 -> pickChannel(index)
                    else -> clear(index)
                }
            }.show()
    }

    private fun pickChannel(index: Int) {
        lifecycleScope.launch {
            // A failed category load becomes an empty list. CancellationException is rethrown so
            // lifecycle cancellation still stops the coroutine.
            val cats = try {
                Lists.categories(source, Section.LIVE, true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            val options = ArrayList<Pair<String, () -> Unit>>()
            // The list given to open is offered first, before the categories.
            if (choices.isNotEmpty()) {
                options += "Channels where you started" to { showChannels(index, "Channels where you started", choices) }
            }
            for (cat in cats) {
                // load starts its own coroutine only when this category is chosen, so a category's
                // items are fetched only on demand.
                val load = {
                    lifecycleScope.launch {
                        val items = try {
                            Lists.items(this@MultiViewActivity, source, Section.LIVE, cat)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            emptyList()
                        }
                        showChannels(index, cat.name, items)
                    }
                }
                // Parses as (not adult by flag and not adult by remote config) or parental
                // settings not hiding adult. For example, cat.adult true with hidesAdult true
                // gives false || false, so the unlock comes first. cat.adult true with hidesAdult
                // false loads directly.
                val gated: () -> Unit = {
                    if (!cat.adult && !RemoteConfig.isAdult(cat.name) ||
                        !Parental.hidesAdult(this@MultiViewActivity)) {
                        load()
                    } else {
                        // Adult by its own flag or by the remote config: unlock first.
                        Ui.unlockAdult(this@MultiViewActivity) { load() }
                    }
                }
                options += cat.name to gated
            }
            // Options are empty when there are no choices and no categories, including after a
            // failed load.
            if (options.isEmpty()) { toast("No channels to choose from"); return@launch }
            AlertDialog.Builder(this@MultiViewActivity)
                .setTitle("Screen ${index + 1}: choose a category")
                .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun showChannels(index: Int, title: String, list: List<MediaItem>) {
        if (list.isEmpty()) { toast("No channels in $title"); return }
        // A favourite numbered 101 shows as "101  News  ★"; a num of 0 or below drops the number.
        val names = list.map {
            (if (it.num > 0) "${it.num}  " else "") + it.name +
                if (Library.isFavourite(this, it)) "  ★" else ""
        }.toTypedArray()
        // Back reopens the category picker, which fetches the categories again.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(names) { _, which -> setChannel(index, list[which]) }
            .setNegativeButton("Back") { _, _ -> pickChannel(index) }
            .show()
    }

    private fun noteWatching() {
        val names = tiles.mapNotNull { it.channel?.name }
        // With A on tile 0 and C on tile 2 this gives "Multi-view: A + C". It gives an empty
        // string when every tile is empty.
        Heartbeat.watching = if (names.isEmpty()) "" else "Multi-view: " + names.joinToString(" + ")
    }

    private fun setChannel(index: Int, ch: MediaItem) {
        // Checked again here because setChannel is also reached from onCreate and showChannels,
        // not only after a click.
        if (!canUse(index)) return
        val tile = tiles[index]
        // Extra screens resolve with their saved line's user and pass. Screen 0 has no line and
        // falls back to source.resolve.
        val resolved = lineFor(index)?.let { line ->
            // Only reachable when the source is Xtream - canUse has already said so.
            (source as XtreamSource).resolveWith(ch, line.user, line.pass)
        } ?: source.resolve(ch)
        // With no stream URL, it returns before touching the tile, so the tile's player, channel
        // and label stay as they were.
        val url = resolved.streamUrl ?: return
        // Each tile creates one player and reuses it on later channel changes; the listener is
        // attached only when the player is created.
        val player = tile.player ?: PlayerFactory.create(this, false).also { p ->
            tile.player = p
            tile.view.player = p
            p.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    tile.label.visibility = View.VISIBLE
                    // tile.channel is read when the error happens, so after a change the message
                    // names the current channel.
                    tile.label.text = when {
                        error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ->
                            "This device can't play another channel at once"
                        // A bad HTTP status on an extra screen is reported as a problem with its line.
                        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS && index > 0 ->
                            "Screen ${index + 1}'s line is in use on another device, or doesn't include ${tile.channel?.name ?: "this channel"}"
                        else -> "${tile.channel?.name ?: "Channel"} won't play right now"
                    }
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // The label is hidden only once playback actually starts. Until then it keeps
                    // the loading or error text.
                    if (isPlaying) tile.label.visibility = View.GONE
                }
            })
        }
        // Set before playback starts so the error listener and noteWatching see the new channel.
        tile.channel = ch
        tile.label.visibility = View.VISIBLE
        tile.label.text = "Loading ${ch.name}…"
        player.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        // Needed here because focus only set the volume of players that existed when it last ran.
        player.volume = if (index == focused) 1f else 0f
        Library.addRecent(this, ch)
        noteWatching()
    }

    private fun clear(index: Int) {
        val tile = tiles[index]
        // The player and view.player are cleared after release, so the next setChannel builds a
        // fresh player.
        tile.player?.release()
        tile.player = null
        tile.view.player = null
        tile.channel = null
        noteWatching()
        tile.label.visibility = View.VISIBLE
        // An empty extra screen without a line says what it needs.
        tile.label.text = if (index > 0 && lineFor(index) == null)
            "Screen ${index + 1}: add a line in\nSettings → General → Multi-view lines"
        else "+  Add a channel"
    }

    private fun releaseAll() { for (i in tiles.indices) clear(i) }

    override fun onStop() {
        super.onStop()
        releaseAll()
        // Releases every player and closes the activity unless it is already finishing, so the
        // grid is never resumed.
        if (!isFinishing) finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handled on key up only. Back key-down events still go to super.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            releaseAll()
            finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /**
         * Companion state outlives each activity. open overwrites both fields each time, and
         * nothing here clears them.
         */
        private var startChannel: MediaItem? = null
        private var choices: List<MediaItem> = emptyList()

        fun open(ctx: Context, channel: MediaItem, channelList: List<MediaItem>) {
            startChannel = channel
            choices = channelList
            ctx.startActivity(Intent(ctx, MultiViewActivity::class.java))
        }
    }
}
