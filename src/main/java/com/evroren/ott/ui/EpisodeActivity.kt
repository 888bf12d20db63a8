/*
 * Shows one episode out of a list that open() hands over through companion fields, with only the
 * starting index carried in the Intent. onCreate checks for a source and a non-empty list, clamps
 * the index, binds the buttons, then calls show(). show() fills the text, still and prev/next
 * buttons and then calls refreshResume(), which reflects the saved position and watched flag. Play
 * and Restart go through launchPlayback with every sibling item, while the external route resolves
 * the stream only when a player is tapped. refreshResume() runs again in onResume, so progress
 * saved while away appears on return.
 */
package com.evroren.ott.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import coil.load
import com.evroren.ott.R
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpisodeInfo
import com.evroren.ott.data.Library
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Watched

/** Single-episode screen: backdrop, full title & plot, and the play / external actions.
 *  Starts at a given index and can step to the previous/next episode in the list. */
class EpisodeActivity : BaseActivity() {

    /**
     * Set from requireSource(); when that gives null, onCreate returns before any layout or button
     * is bound.
     */
    private lateinit var source: ContentSource
    /**
     * Position in episodes of the episode on screen; only show() changes it after a range check,
     * and it is saved under "index" across recreation.
     */
    private var index = 0
    /**
     * Null when the list is empty or index is out of range, so callers return early instead of
     * throwing.
     */
    private val current get() = episodes.getOrNull(index)

    private lateinit var btnPlay: Button
    private lateinit var btnRestart: Button
    private lateinit var btnExternal: Button
    private lateinit var btnPrev: Button
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = requireSource() ?: return
        // The screen reads its episode list from the static store filled by open().
        // If it's empty there's nothing to show, so leave.
        if (episodes.isEmpty()) { finish(); return }
        setContentView(R.layout.activity_episode)

        // Saved state wins over the Intent extra; with 5 episodes an extra of 7 becomes 4 and -1
        // becomes 0, and the empty-list exit above keeps the upper bound from dropping below 0.
        index = (savedInstanceState?.getInt("index") ?: intent.getIntExtra(EXTRA_INDEX, 0))
            .coerceIn(0, episodes.size - 1)

        btnPlay = findViewById(R.id.btnPlay)
        btnRestart = findViewById(R.id.btnRestart)
        btnExternal = findViewById(R.id.btnExternal)
        btnPrev = findViewById(R.id.btnPrev)
        btnNext = findViewById(R.id.btnNext)
        listOf(btnPlay, btnRestart, btnExternal, btnPrev, btnNext).forEach {
            it.background = Ui.buttonBg(this, accent)
        }

        // Loaded only when open() supplied a backdrop URL; otherwise the view keeps its layout
        // content.
        backdrop?.let { findViewById<ImageView>(R.id.ivBackdrop).load(it) }
        findViewById<TextView>(R.id.tvShow).text = showName

        btnPlay.setOnClickListener { playBuiltinOrSetting(fromStart = false) }
        btnRestart.setOnClickListener { playBuiltinOrSetting(fromStart = true) }
        btnExternal.setOnClickListener { pickExternal() }
        btnPrev.setOnClickListener { show(index - 1) }
        btnNext.setOnClickListener { show(index + 1) }

        // Must follow the findViewById calls, because show() and refreshResume() touch btnPrev,
        // btnNext, btnPlay and btnRestart.
        show(index)
        btnPlay.requestFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("index", index)
    }

    override fun onResume() {
        super.onResume()
        // Skipped when onCreate returned before binding the buttons, since reading an
        // uninitialized lateinit throws.
        if (::btnPlay.isInitialized) refreshResume()
    }

    /** Back closes this screen on key-up (ignoring a cancelled press) and is never
     *  passed on to the default handling. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun show(i: Int) {
        // Out-of-range steps are ignored, so Prev on the first episode or Next on the last changes
        // nothing.
        if (i !in episodes.indices) return
        index = i
        val e = episodes[i]
        // Season 2, episode 5 "Pilot" reads "S2 · E5   Pilot".
        findViewById<TextView>(R.id.tvTitle).text = "S${e.season} · E${e.number}   ${e.title}"
        findViewById<TextView>(R.id.tvMeta).text =
            listOf("Season ${e.season}", "Episode ${e.number}", e.duration)
                .filterNot { it.isBlank() }.joinToString("   |   ")
        findViewById<TextView>(R.id.tvPlot).text =
            e.plot?.takeIf { it.isNotBlank() } ?: "No description for this episode."
        findViewById<ImageView>(R.id.ivStill).load(e.image) {
            placeholder(R.drawable.ic_placeholder)
            error(R.drawable.ic_placeholder)
        }
        btnPrev.visibility = if (i > 0) View.VISIBLE else View.GONE
        btnNext.visibility = if (i < episodes.size - 1) View.VISIBLE else View.GONE
        refreshResume()
    }

    private fun refreshResume() {
        val cur = current ?: return
        val resume = Positions.get(this, cur.item.key)
        val watched = Watched.isWatched(this, cur.item.key)
        findViewById<TextView>(R.id.tvResume).also {
            it.visibility = if (resume != null || watched) View.VISIBLE else View.GONE
            // When there is both a saved position and a watched flag, the position text wins.
            it.text = if (resume != null) "You stopped at ${Positions.format(resume)}" else "✓  Watched"
        }
        btnPlay.text = if (resume != null) "Resume" else "Play"
        btnRestart.visibility = if (resume != null) View.VISIBLE else View.GONE
        // Re-assert initial focus only when the hidden skip button held it — never
        // yank focus off another button you've navigated to.
        if ((btnPrev.visibility != View.VISIBLE && btnPrev.hasFocus()) ||
            (btnNext.visibility != View.VISIBLE && btnNext.hasFocus())
        ) btnPlay.requestFocus()
    }

    private fun playBuiltinOrSetting(fromStart: Boolean) {
        val cur = current ?: return
        // fromStart on "Restart" → 0; otherwise resume from a saved position if we have one.
        val resume = if (fromStart) 0L else Positions.get(this, cur.item.key) ?: 0L
        // The whole list of items and the current index are handed over, not only this episode.
        val siblings = episodes.map { it.item }
        launchPlayback(source, siblings, index, Players.Kind.SERIES, resume)
    }

    private fun pickExternal() {
        val cur = current ?: return
        // Keeps the external entries except "ask", which is then appended once at the end with its
        // own label.
        val installed = Players.options(this).filter { Players.isExternal(it.first) && it.first != "ask" }
        val options = installed + ("ask" to "Choose from all apps…")
        // In that case the dialog holds only the "ask" entry.
        if (installed.isEmpty()) {
            toast("No other video players are installed. Showing all apps that can open it.")
        }
        AlertDialog.Builder(this)
            .setTitle("Open with")
            .setItems(options.map { it.second }.toTypedArray()) { _, which ->
                val s = source.resolve(cur.item)
                s.streamUrl?.let {
                    Library.addRecent(this@EpisodeActivity, cur.item)
                    // Pass the saved position so an external player can resume here.
                    val resume = Positions.get(this@EpisodeActivity, cur.item.key) ?: 0L
                    Players.launchExternal(this@EpisodeActivity, it, s.name, options[which].first, resume)
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    companion object {
        private const val EXTRA_INDEX = "index"
        /**
         * Process-wide state that each open() replaces; if the activity is recreated after the
         * process was killed, this list is empty and the screen finishes.
         */
        private var episodes: List<EpisodeInfo> = emptyList()
        private var showName = ""
        private var backdrop: String? = null

        /**
         * Use this instead of a bare Intent, since the list, show name and backdrop travel only
         * through these fields.
         */
        fun open(ctx: Context, show: String, backdropUrl: String?, list: List<EpisodeInfo>, index: Int) {
            episodes = list; showName = show; backdrop = backdropUrl
            ctx.startActivity(Intent(ctx, EpisodeActivity::class.java).putExtra(EXTRA_INDEX, index))
        }
    }
}
