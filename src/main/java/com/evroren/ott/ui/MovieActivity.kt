/*
 * Shows one movie's detail screen. The companion open() packs a MediaItem's fields into Intent
 * extras, and onCreate rebuilds the item from them, wires the buttons and shows the title and logo
 * at once. It then calls load() to fill in richer details from the ContentSource in a coroutine.
 * load() also sets the trailer field, which openTrailer later reads. onResume re-reads the saved
 * position and watched flag so the Play/Resume controls stay current after playback returns here.
 */
package com.evroren.ott.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.evroren.ott.R
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Positions
import com.evroren.ott.data.Section
import com.evroren.ott.data.Watched
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MovieActivity : BaseActivity() {

    private lateinit var source: ContentSource
    private lateinit var movie: MediaItem
    private var trailer: String? = null

    private lateinit var btnPlay: Button
    private lateinit var btnRestart: Button
    private lateinit var btnExternal: Button
    private lateinit var btnTrailer: Button
    private lateinit var btnFav: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If requireSource() gives null, onCreate stops before any lateinit field below is set,
        // which is why onResume checks ::movie.isInitialized.
        source = requireSource() ?: return
        setContentView(R.layout.activity_movie)
        // A missing id, name or category extra becomes an empty string, while a missing logo or
        // URL stays null. The section is always MOVIES because open() does not send one.
        val m = MediaItem(
            id = intent.getStringExtra(EXTRA_ID).orEmpty(),
            name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
            logo = intent.getStringExtra(EXTRA_LOGO),
            streamUrl = intent.getStringExtra(EXTRA_URL),
            section = Section.MOVIES,
            categoryId = intent.getStringExtra(EXTRA_CAT).orEmpty(),
        )
        movie = m

        btnPlay = findViewById(R.id.btnPlay)
        btnRestart = findViewById(R.id.btnRestart)
        btnExternal = findViewById(R.id.btnExternal)
        btnTrailer = findViewById(R.id.btnTrailer)
        btnFav = findViewById(R.id.btnFav)
        // One tint list is shared by the three fixed icons. The favourite icon is set in
        // refreshFav instead because it changes with state.
        val btnTint = ContextCompat.getColorStateList(this, R.color.tm_btn_text)
        fun icon(b: Button, res: Int) {
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)
            TextViewCompat.setCompoundDrawableTintList(b, btnTint)
        }
        icon(btnPlay, R.drawable.ic_btn_play)
        icon(btnExternal, R.drawable.ic_btn_external)
        icon(btnTrailer, R.drawable.ic_btn_trailer)

        findViewById<TextView>(R.id.tvTitle).text = m.name
        m.logo?.let { logo ->
            val iv = findViewById<ImageView>(R.id.ivBackdrop)
            // The logo fills the backdrop straight away and is replaced if load() later finds a
            // backdrop or poster.
            Coil.imageLoader(iv.context).enqueue(ImageRequest.Builder(iv.context).data(logo).target(iv).build())
        }

        // Play resumes from the position saved under m.key, or from 0 when none is saved. Restart
        // always starts at 0.
        btnPlay.setOnClickListener { start(Positions.get(this, m.key) ?: 0L) }
        btnRestart.setOnClickListener { start(0L) }
        btnExternal.setOnClickListener { openExternal() }
        btnTrailer.setOnClickListener { openTrailer() }
        btnFav.setOnClickListener {
            val nowFav = Library.toggleFavourite(this, m)
            toast(if (nowFav) "Added to favourites" else "Removed from favourites")
            // Called after the toggle so the label and icon match the new favourite state.
            refreshFav()
        }
        refreshFav()
        btnPlay.requestFocus()

        load()
    }

    override fun onResume() {
        super.onResume()
        if (::movie.isInitialized) refreshResume()
    }

    /**
     * Plays a one-item list at index 0, passing the chosen start position.
     */
    private fun start(resumeMs: Long) = launchPlayback(source, listOf(movie), 0, Players.Kind.MOVIES, resumeMs)

    private fun openExternal() {
        // The list keeps every external player except "ask", then appends a single "ask" entry
        // last, so the chooser appears once, at the end. opts[i] lines up with the shown labels.
        val opts = Players.options(this).filter { Players.isExternal(it.first) && it.first != "ask" } +
            ("ask" to "Choose from all apps…")
        AlertDialog.Builder(this)
            .setTitle("Open with")
            .setItems(opts.map { it.second }.toTypedArray()) { _, i ->
                val item = source.resolve(movie)
                val url = item.streamUrl ?: return@setItems
                Library.addRecent(this, movie)
                Players.launchExternal(this, url, item.name, opts[i].first, Positions.get(this, movie.key) ?: 0L)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun refreshResume() {
        val pos = Positions.get(this, movie.key)
        val watched = Watched.isWatched(this, movie.key)
        val tv = findViewById<TextView>(R.id.tvResume)
        // The line is shown if a position exists or the movie is watched. A saved position wins
        // the text, so a watched movie with a position still shows "You stopped at". When neither
        // applies, the text is set but hidden.
        tv.visibility = if (pos != null || watched) View.VISIBLE else View.GONE
        tv.text = when {
            pos != null -> "You stopped at ${Positions.format(pos)}"
            else -> "✓  Watched"
        }
        btnPlay.text = if (pos != null) "Resume" else "Play"
        btnRestart.visibility = if (pos != null) View.VISIBLE else View.GONE
    }

    private fun refreshFav() {
        val fav = Library.isFavourite(this, movie)
        btnFav.text = if (fav) "In Favourites" else "Add to Favourites"
        btnFav.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (fav) R.drawable.ic_btn_bookmark else R.drawable.ic_btn_bookmark_add, 0, 0, 0
        )
        // The tint is applied again because the compound drawable was just replaced.
        TextViewCompat.setCompoundDrawableTintList(btnFav, ContextCompat.getColorStateList(this, R.color.tm_btn_text))
    }

    // Caption in translucent white followed by the plain value.
    private fun label(name: String, value: String): SpannableStringBuilder =
        SpannableStringBuilder().apply {
            append(name, ForegroundColorSpan(0x99FFFFFF.toInt()), 0)
            append(value)
        }

    private fun load() {
        lifecycleScope.launch {
            try {
                // A null result leaves the screen as onCreate set it, including the trailer
                // button's initial visibility.
                val info = source.movieInfo(movie) ?: return@launch
                findViewById<TextView>(R.id.tvTitle).text = info.name
                findViewById<TextView>(R.id.tvRating).apply {
                    // A rating of "8" shows as "8.0". A rating of "0", a negative value or
                    // non-numeric text hides the view.
                    val r = info.rating.toDoubleOrNull()?.takeIf { it > 0 }
                    visibility = if (r != null) View.VISIBLE else View.GONE
                    text = if (r != null) String.format(Locale.US, "%.1f", r) else null
                }
                // The release date is preferred, falling back to year when blank. For example,
                // "2020-01-01", "" and "Drama" give "2020-01-01  •  Drama".
                findViewById<TextView>(R.id.tvMeta).text =
                    listOf(info.releaseDate.ifBlank { info.year }, info.duration, info.genre)
                        .filter { !it.isNullOrBlank() }.joinToString("  •  ")
                findViewById<TextView>(R.id.tvCast).apply {
                    visibility = if (!info.cast.isNullOrBlank()) View.VISIBLE else View.GONE
                    // The padded captions line up the values. The text is set even when the view
                    // is hidden.
                    text = label("Cast:          ", info.cast.orEmpty())
                }
                findViewById<TextView>(R.id.tvDirector).apply {
                    visibility = if (!info.director.isNullOrBlank()) View.VISIBLE else View.GONE
                    text = label("Director:   ", info.director.orEmpty())
                }
                findViewById<TextView>(R.id.tvPlot).text = info.plot.ifBlank { "No description." }
                (info.backdrop ?: info.poster)?.let { url ->
                    val iv = findViewById<ImageView>(R.id.ivBackdrop)
                    Coil.imageLoader(iv.context).enqueue(
                        ImageRequest.Builder(iv.context).data(url).target(iv).crossfade(true).build()
                    )
                }
                // The trailer value is trimmed, and a blank one becomes null, which hides the
                // button.
                trailer = info.trailer?.trim()?.takeIf { it.isNotBlank() }
                btnTrailer.visibility = if (trailer != null) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown so it is not treated as a load failure.
                if (e is CancellationException) throw e
                // Any other failure only replaces the plot. Fields set before the error keep their
                // new values.
                findViewById<TextView>(R.id.tvPlot).text =
                    "Details aren't available right now. You can still play the movie."
            }
        }
    }

    private fun openTrailer() {
        // Does nothing until load() has stored a trailer. Otherwise it passes the value to the
        // one-argument openTrailer.
        val id = trailer ?: return
        openTrailer(id)
    }

    companion object {
        /**
         * The same keys are written by open() and read in onCreate.
         */
        private const val EXTRA_ID = "id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_LOGO = "logo"
        private const val EXTRA_URL = "url"
        private const val EXTRA_CAT = "cat"

        /**
         * Only id, name, logo, URL and category travel in the Intent. Other MediaItem fields are
         * not sent.
         */
        fun open(ctx: Context, movie: MediaItem) = ctx.startActivity(
            Intent(ctx, MovieActivity::class.java)
                .putExtra(EXTRA_ID, movie.id).putExtra(EXTRA_NAME, movie.name)
                .putExtra(EXTRA_LOGO, movie.logo).putExtra(EXTRA_URL, movie.streamUrl)
                .putExtra(EXTRA_CAT, movie.categoryId),
        )
    }
}
