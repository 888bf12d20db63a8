package com.evroren.ott.data

import android.content.Context
import android.text.format.DateUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Runs the catalogue and TV guide refresh. It catches exceptions inside its own coroutine and
 * reports them as plain messages rather than swallowing them. Callers read [status] and [steps]
 * to follow a run.
 */
object DataRefresher {

    /** One pipeline step. */
    enum class Step(val label: String) { LIVE("Live TV"), MOVIES("Movies"), SERIES("Series"), EPG("TV guide") }

    /**
     * Where a step stands. [WAITING] is a step queued for this run; steps the run doesn't
     * include start as [DONE].
     */
    enum class State { WAITING, RUNNING, DONE, FAILED }

    data class StepStatus(
        val state: State = State.WAITING,
        val detail: String = "",
        /** Percentage for a determinate bar; -1 for none. Only the TV guide sets one. */
        val progress: Int = -1,
    )

    data class Status(
        val running: Boolean = false,
        /** Current step, e.g. "Updating TV guide… 40%". Shown while running. */
        val message: String = "",
        /** Non-null when the run finished with an error. Cleared on the next run. */
        val error: String? = null,
    )

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later runs can still
     * launch. Main means every flow write happens on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    val status = MutableStateFlow(Status())

    /** Per-step progress for the current/last run, keyed by [Step]. Empty when idle. */
    val steps = MutableStateFlow<Map<Step, StepStatus>>(emptyMap())

    /** Bumped when a fresh catalogue lands. */
    val contentVersion = MutableStateFlow(0)

    /** Bumped when a fresh guide lands. */
    val epgVersion = MutableStateFlow(0)

    /**
     * False before the first run, because job is still null.
     */
    val isRunning: Boolean get() = job?.isActive == true

    /**
     * Refreshes the catalogue and the TV guide, cancelling any run already in progress.
     * Only stale kinds are re-fetched.
     */
    fun startup(ctx: Context) {
        // Run replaces job, so the old run must be cancelled first or it would keep writing to the
        // same flows.
        job?.cancel()
        run(ctx, content = true, epg = true, force = false)
    }

    /**
     * On app start, refreshes when the catalogue or the guide is stale. A no-op when nobody
     * is signed in or a refresh is already running.
     */
    fun onAppStart(ctx: Context) {
        // Unlike startup, this never cancels a run already in progress.
        if (isRunning) return
        if (Sources.current == null) return
        if (AppSettings.contentStale(ctx) || AppSettings.epgStale(ctx)) run(ctx, content = true, epg = true, force = false)
    }

    /**
     * Manual "Refresh now" ([content] / [epg]) — always re-fetches, ignoring the
     * freshness windows, but only for the kinds the user asked for.
     */
    fun refreshNow(ctx: Context, content: Boolean, epg: Boolean) {
        job?.cancel()
        run(ctx, content = content, epg = epg, force = true)
    }

    /** Upsert one step's status. */
    private fun set(step: Step, s: StepStatus) {
        // Builds a new map so the StateFlow sees a changed value and emits it.
        steps.value = steps.value + (step to s)
    }

    private fun run(
        ctx: Context,
        content: Boolean,
        epg: Boolean,
        force: Boolean,
    ) {
        // Keep the application context, never an activity.
        val app = ctx.applicationContext
        // A kind is due when the run is forced or its data is stale.
        val contentDue = force || AppSettings.contentStale(app)
        // Staleness is read once, before launching, and is not checked again during the run.
        val epgDue = force || AppSettings.epgStale(app)

        // EPG waits only when epg is requested. The three catalogue steps wait only when content
        // is requested. The rest start as DONE.
        val init = Step.entries.associateWith { StepStatus(state = if (it == Step.EPG) { if (epg) State.WAITING else State.DONE } else { if (content) State.WAITING else State.DONE }) }
        steps.value = init
        status.value = Status(running = true, message = "Loading…")
        // Catches whatever the per-step handlers don't, so `running` never stays true after a
        // failure. A CancellationException rethrows out of its step's own catch, so it still
        // lands here to be recorded as "stopped, not failed".
        job = scope.launch {
          try {
            var error: String? = null
            // Thrown here, this is caught by the outer handler and reported as the run's error.
            // The steps stay WAITING.
            val src = Sources.current ?: throw IllegalStateException("Not signed in")

            if (content) {
                // A forced run drops the cached catalogue first.
                if (force) { ContentCache.clear(); src.clearMemory() }
                ContentCache.waitForFresh = contentDue
                var contentOk = true
                // This local list shadows the steps flow. set() still writes to the flow.
                val steps = listOf(Step.LIVE to Section.LIVE, Step.MOVIES to Section.MOVIES, Step.SERIES to Section.SERIES)
                for ((step, section) in steps) {
                    val verb = if (contentDue) "Updating" else "Loading"
                    set(step, StepStatus(State.RUNNING, "$verb…"))
                    status.value = Status(true, "$verb ${section.label}…")
                    try {
                        src.categories(section)
                        val n = src.all(section).size
                        val noun = if (section == Section.LIVE) "channels" else "titles"
                        set(step, StepStatus(State.DONE, "${"%,d".format(n)} $noun${if (contentDue) ", updated" else ""}"))
                    } catch (t: CancellationException) { throw t }
                      catch (t: Exception) { val m = t.message ?: "Couldn't load"; error = m; contentOk = false; set(step, StepStatus(State.FAILED, m)) }
                }
                // Reset after every section has been tried, failed or not.
                ContentCache.waitForFresh = false
                // Marked fresh only when all three sections loaded and a refresh was due. A single
                // failure leaves it stale, so the next start retries.
                if (contentOk && contentDue) AppSettings.markContent(app)
                // Bumped on every content pass, even a failed or cached one.
                contentVersion.value++
            }

            if (epg) {
              if (!src.supportsEpg && src.epgDownloadUrl() == null) {
                set(Step.EPG, StepStatus(State.DONE, "Not available for this login"))
              } else if (!epgDue) {
                val rel = DateUtils.getRelativeTimeSpanString(AppSettings.lastEpg(app)).toString().lowercase()
                set(Step.EPG, StepStatus(State.DONE, "Up to date, updated $rel"))
              } else {
                val epgUrl = src.epgDownloadUrl()
                if (epgUrl == null) {
                  // No EPG is a normal outcome, not an error.
                  set(Step.EPG, StepStatus(State.DONE, "Not available for this login"))
                } else {
                set(Step.EPG, StepStatus(State.RUNNING, "Downloading…", progress = 0))
                status.value = Status(true, "Updating TV guide…")
                // The tvg-ids the live channels use. A failure here isn't fatal — it falls
                // back to an empty set rather than abort the guide.
                val epgIds: Set<String> = try {
                    // Lowercased so that guide ids match channel ids case-insensitively.
                    src.all(Section.LIVE).mapNotNull { it.epgId?.lowercase() }.toSet()
                } catch (t: CancellationException) { throw t } catch (_: Exception) { emptySet() }
                // The longest catch-up window per tvg-id, from the channels' archive days.
                // Best-effort: a failure leaves the map empty.
                val archiveDays: Map<String, Int> = try {
                    val days = java.util.HashMap<String, Int>()
                    for (ch in src.all(Section.LIVE)) {
                        val id = ch.epgId?.lowercase() ?: continue
                        // Channels without archive days are skipped. For a shared id with 3 and 7
                        // days, the larger value, 7, is kept.
                        if (ch.archiveDays > 0) days[id] = maxOf(days[id] ?: 0, ch.archiveDays)
                    }
                    days
                } catch (t: CancellationException) { throw t } catch (_: Exception) { emptyMap() }
                try {
                    val count = EpgDownloader.download(app, epgUrl, epgIds, AppSettings.epgDays(app), archiveDays) { p ->
                        set(Step.EPG, StepStatus(State.RUNNING, "$p%", progress = p))
                        status.value = Status(true, "Updating TV guide… $p%")
                    }
                    // UNCHANGED = the server's copy hadn't changed.
                    if (count == EpgDownloader.UNCHANGED) {
                        // Keeps the previous programme count but still resets the freshness time.
                        // epgVersion isn't bumped because the guide didn't change.
                        AppSettings.markEpg(app, AppSettings.epgCount(app))
                        set(Step.EPG, StepStatus(State.DONE, "Up to date (no changes on the server)"))
                    } else {
                        AppSettings.markEpg(app, count)
                        set(Step.EPG, StepStatus(State.DONE, "${"%,d".format(count)} programmes, updated"))
                        epgVersion.value++
                    }
                } catch (t: CancellationException) { throw t } catch (t: Exception) { val m = t.message ?: "Couldn't download the guide"; error = m; set(Step.EPG, StepStatus(State.FAILED, m)) }
                } // end resolved-url
              } // end stale
            } // end epg

            // Only the last failure's message is kept; an earlier one is overwritten.
            status.value = if (error == null) Status(running = false, message = "Up to date")
                           else Status(running = false, message = "", error = error)
          } catch (t: CancellationException) {
            // Resets to idle with no error, unless a newer run has replaced this one, then rethrows
            // so the coroutine finishes as cancelled.
            if (job === coroutineContext[Job]) status.value = Status()   // cancelled, not failed
            throw t
          } catch (t: Exception) {
            status.value = Status(running = false, message = "", error = t.message ?: "Update failed")
          }
        }
    }

    /**
     * Stops any run, forgets the refresh times and deletes the cached catalogue and TV guide,
     * after which the next refresh re-downloads everything.
     */
    fun wipe(ctx: Context) {
        job?.cancel()
        // The flows are reset synchronously, before the asynchronous deletion below.
        status.value = Status()
        steps.value = emptyMap()
        val app = ctx.applicationContext
        AppSettings.resetTimes(app)
        // Failures are ignored; a failed cache clear skips the guide.
        scope.launch {
            try {
                ContentCache.clear()
                // Skipped when ContentCache.clear() throws.
                EpgStore.get(app).clear()
            } catch (_: Exception) { }
        }
    }

    /** Stop the run and reset the status. */
    fun cancel() {
        job?.cancel()
        // Only status is reset. The per-step map keeps its last values.
        status.value = Status()
    }
}
