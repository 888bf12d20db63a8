/*
 * Searches the titles of one section, or of every section, by name as the user types or speaks.
 * Each text change cancels the pending search and starts a new one after a 300 ms pause. titles()
 * loads a section once per screen and at the same time fills cats, which label() and catRank()
 * read to name and order the category groups. In LIVE or CATCHUP mode the guide store's programme
 * hits are appended as "Upcoming" and "Catch up" groups. ResultAdapter flattens the groups into
 * heading and result rows, and a click goes through open(), which chooses catch-up, reminder,
 * live, series, movie or queue playback.
 */
package com.evroren.ott.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evroren.ott.R
import com.evroren.ott.data.CatchupBanner
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.EpgStore
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.PlaybackQueue
import com.evroren.ott.data.Section
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** One group of results: its heading and the matches, each with its guide hit (null for a title). */
private typealias Group = Pair<String, List<Pair<MediaItem, EpgStore.Hit?>>>

/**
 * Search in one section (extra "section": LIVE, MOVIES, SERIES or CATCHUP) or in all three.
 * Titles are matched by name and grouped per category; for LIVE and CATCHUP the guide's
 * programme titles are searched too.
 */
class SearchActivity : BaseActivity() {

    private lateinit var source: ContentSource
    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView
    /** "CATCHUP" or a Section name; null searches every section. */
    private var mode: String? = null
    private lateinit var sections: List<Section>
    // Each section's filtered titles, kept for the life of the screen so later keystrokes don't
    // reload them.
    private val catalogue = HashMap<Section, List<MediaItem>>()
    /** "SECTION:categoryId" → the category and its rank (section first, then provider order). */
    private val cats = HashMap<String, Pair<Category, Int>>()
    // The latest search; cancelled whenever the text changes again.
    private var searchJob: Job? = null
    private val results = ResultAdapter()

    private val timeFormat by lazy { DateFormat.getTimeFormat(this) }
    // Gives the day part of a guide hit's time, for example "Tue 4 Jun".
    private val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())

    // Registered as a field initializer because registerForActivityResult must be called before
    // the activity is started.
    private val speech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val heard = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            ?: return@registerForActivityResult
        // Setting the text fires doAfterTextChanged, which runs the search on the spoken words.
        etSearch.setText(heard)
        // Puts the cursor after the heard text so typing continues from there.
        etSearch.setSelection(heard.length)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = requireSource() ?: return
        // "CATCHUP" is not a Section, so it is kept as text and searches the live section.
        mode = intent.getStringExtra("section")
        // "MOVIES" gives only MOVIES; null or an unknown name matches no entry, and ifEmpty falls
        // back to every section.
        sections = if (mode == "CATCHUP") listOf(Section.LIVE)
            else Section.entries.filter { it.name == mode }.ifEmpty { Section.entries }
        setContentView(R.layout.activity_search)
        setTitle(R.string.nav_search)

        etSearch = findViewById(R.id.etSearch)
        rvResults = findViewById(R.id.rvResults)
        etSearch.setHint(R.string.search_hint)
        etSearch.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_tile_search, 0, 0, 0)
        // Every edit, including clearing the field, goes through search().
        etSearch.doAfterTextChanged { search(it?.toString().orEmpty()) }
        rvResults.layoutManager = LinearLayoutManager(this)
        rvResults.adapter = results
        rvResults.itemAnimator = null

        findViewById<ImageView>(R.id.btnMic).apply {
            setImageResource(R.drawable.ic_mic)
            background = Ui.focusOnlyBg(this@SearchActivity, accent)
            setOnClickListener { listen() }
        }
        etSearch.requestFocus()
    }

    private fun listen() {
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_hint))
        // Without an app to handle speech recognition, the launch throws and a toast is shown
        // instead.
        try { speech.launch(i) } catch (_: ActivityNotFoundException) { toast("Voice search isn't available on this device") }
    }

    /** The rank of an item's category: sections in order, then the provider's category order. */
    fun catRank(item: MediaItem): Int =
        cats["${item.section.name}:${item.categoryId}"]?.second ?: (item.section.ordinal * 100_000 + 99_999)

    /** A section's titles, adult ones hidden while locked; loaded once per screen. */
    private suspend fun titles(s: Section): List<MediaItem> = catalogue.getOrPut(s) {
        // Fills cats as a side effect of the first load; getOrPut stores the list only when this
        // block returns, so a load cancelled midway runs again on the next search.
        source.categories(s).forEachIndexed { i, c -> cats["${s.name}:${c.id}"] = c to s.ordinal * 100_000 + i }
        // In CATCHUP mode the LIVE section's list comes from catchupChannels instead of the plain
        // live items.
        if (mode == "CATCHUP") Lists.catchupChannels(this, source, Category(Lists.ALL, ""))
        else Lists.items(this, source, s, Category(Lists.ALL, ""))
    }

    private fun label(item: MediaItem): String {
        // Items whose category isn't in cats go under "Other".
        val name = cats["${item.section.name}:${item.categoryId}"]?.first?.name ?: "Other"
        // The section label is prefixed only when more than one section is searched, giving "label
        // · category".
        return if (sections.size > 1) "${item.section.label} · $name" else name
    }

    private fun search(text: String) {
        searchJob?.cancel()
        val q = text.trim()
        // An empty query clears the results at once, with no delay.
        if (q.isEmpty()) { results.submit(emptyList()); return }
        searchJob = lifecycleScope.launch {
            // Let typing settle before searching.
            delay(300)
            try {
                // Case-insensitive substring match on the name, section by section in the order of
                // sections.
                val found = sections.flatMap { s -> titles(s).filter { it.name.contains(q, ignoreCase = true) } }
                // Groups are keyed by label text, so two categories with the same label fall into
                // one group.
                val groups = found.groupBy { label(it) }.map { (k, v) -> Group(k, v.map { it to null }) }
                    .sortedWith(GroupCatRankComparator(this@SearchActivity))
                // Programme titles are searched only in LIVE or CATCHUP mode, never when searching
                // every section.
                val all = if (mode == "LIVE" || mode == "CATCHUP") groups + guide(q) else groups
                results.submit(all, if (all.isEmpty()) "No matches for “$q”" else null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure, only the error heading is shown.
                results.submit(emptyList(), getString(R.string.err_load, e.message ?: "unknown error"))
            }
        }
    }

    /** Programme hits on the searched channels: upcoming ones soonest first, past ones newest first. */
    private suspend fun guide(q: String): List<Group> {
        val now = System.currentTimeMillis()
        val day = 24 * 3_600_000L
        // Guide channel ids are matched without case; when two channels share an id, associateBy
        // keeps the later one.
        val byEpg = titles(Section.LIVE).filter { it.epgId != null }.associateBy { it.epgId!!.lowercase() }
        val store = EpgStore.get(this)
        // Only hits whose guide channel matches a searched channel are kept.
        suspend fun hits(from: Long, to: Long) = store.search(q, from, to, 200)
            .mapNotNull { h -> byEpg[h.channel.lowercase()]?.let { it to h } }
        // A programme already running has stop > now, so it counts as upcoming and plays live
        // rather than as catch-up.
        val upcoming = hits(now, now + 7 * day).filter { it.second.stop > now }
        // Past programmes play as catch-up, so only those still in their channel's archive.
        val past = if (!source.supportsCatchup) emptyList() else hits(now - 7 * day, now)
            .filter { (ch, h) -> h.stop <= now && h.start >= now - ch.archiveDays * day }
        val soon = upcoming.groupBy { "Upcoming · " + label(it.first) }
            .map { (k, v) -> Group(k, v.sortedWith(EpgHitStartComparator())) }
            .sortedWith(GroupCatRankComparator(this))
        val earlier = past.groupBy { "Catch up · " + label(it.first) }
            .map { (k, v) -> Group(k, v.sortedWith(EpgHitStartDescendingComparator())) }
            .sortedWith(GroupCatRankComparator(this))
        // Upcoming groups always come before catch-up groups.
        return soon + earlier
    }

    private fun open(item: MediaItem, hit: EpgStore.Hit?, queue: List<MediaItem>) {
        val now = System.currentTimeMillis()
        when {
            // A finished programme plays from the archive.
            hit != null && hit.stop <= now -> playCatchup(item, hit)
            // A future programme offers a reminder, whose action plays the channel live.
            hit != null && hit.start > now -> ReminderCenter.offer(this, item, hit.title, hit.start, hit.stop, {
                play(source, listOf(item), 0, Players.Kind.LIVE)
            })
            // A programme on now plays the channel live.
            hit != null -> play(source, listOf(item), 0, Players.Kind.LIVE)
            item.isSeries -> SeriesActivity.open(this, item)
            item.section == Section.MOVIES -> MovieActivity.open(this, item)
            else -> play(source, queue, queue.indexOf(item))
        }
    }

    /** Plays a past programme from the channel's archive, as the Catch up screen does. */
    private fun playCatchup(ch: MediaItem, h: EpgStore.Hit) {
        // Nothing happens on click when the source gives no catch-up URL.
        val url = source.catchupUrl(ch, source.catchupEntry(h.title, h.descr, h.start, h.stop)) ?: return
        // Set before play so the catch-up player start finds the banner; the test below shows a
        // later LIVE start clears it.
        PlaybackQueue.catchup = CatchupBanner(ch.name, ch.logo, h.title, h.descr, h.start, h.stop)
        // Built from the channel id and start time, and played with a null source.
        play(null, listOf(MediaItem("catchup:${ch.id}:${h.start}", "${ch.name}: ${h.title}", ch.logo, url, Section.LIVE)),
            0, Players.Kind.CATCHUP)
    }

    private sealed class Row {
        class Header(val label: String) : Row()
        class Result(val item: MediaItem, val hit: EpgStore.Hit?, val queue: List<MediaItem>) : Row()
    }

    /** Group headings, then their matches: a title as an item_text row, a programme as item_programme. */
    private inner class ResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The flattened list the view types and positions below refer to.
         */
        private var rows: List<Row> = emptyList()

        fun submit(groups: List<Group>, message: String? = null) {
            val out = ArrayList<Row>()
            // A message, such as "no matches" or an error, becomes a heading at the top.
            if (message != null) out += Row.Header(message)
            for ((label, list) in groups) {
                out += Row.Header(label)
                // Each result carries its whole group's items as the play queue.
                val queue = list.map { it.first }
                list.forEach { (item, hit) -> out += Row.Result(item, hit, queue) }
            }
            rows = out
            notifyDataSetChanged()
        }

        /**
         * 0 is a heading, 1 a title match, 2 a guide hit.
         */
        override fun getItemViewType(position: Int) = when (val r = rows[position]) {
            is Row.Header -> 0
            is Row.Result -> if (r.hit == null) 1 else 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> RowTextViewHolder(Ui.listHeader(parent.context, accent))
                1 -> RowTextViewHolder(inflater.inflate(R.layout.item_text, parent, false) as TextView)
                // A guide hit's time column also holds the day, so its rows line up at a wider width.
                else -> RowViewHolder(inflater.inflate(R.layout.item_programme, parent, false).apply {
                    // Set to 240 dp so the day and time fit.
                    findViewById<TextView>(R.id.tvTime).minWidth = Ui.dp(parent.context, 240f) })
            }.apply { if (viewType != 0) itemView.background = Ui.rowBg(parent.context, accent) }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            when (val r = rows[position]) {
                is Row.Header -> (v as TextView).text = r.label
                is Row.Result -> {
                    val h = r.hit
                    if (h == null) {
                        (v as TextView).text = (if (r.item.isLive && r.item.num > 0) "${r.item.num}  " else "") + r.item.name
                    } else {
                        // For example "Tue 4 Jun  19:00 – 20:00".
                        v.findViewById<TextView>(R.id.tvTime).text = "${dayFormat.format(Date(h.start))}  " +
                            "${timeFormat.format(Date(h.start))} – ${timeFormat.format(Date(h.stop))}"
                        v.findViewById<TextView>(R.id.tvTitle).text = "${h.title}  ·  ${r.item.name}"
                    }
                    // Reads the row captured at bind, so the click opens what the row shows.
                    v.setOnClickListener { open(r.item, r.hit, r.queue) }
                }
            }
        }

        override fun getItemCount() = rows.size
    }
}
