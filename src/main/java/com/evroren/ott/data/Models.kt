package com.evroren.ott.data

/** Final render-order pass over the listings a row displays.
 *
 *   • Entries without a duration (end <= start) are dropped.
 *   • Entries are sorted by start, longer first on equal starts; a later entry
 *     with the same start as the previous one is dropped.
 *   • An entry starting inside the previous one cuts the previous one short at
 *     its start; if that leaves the previous one under 3 minutes, it is dropped.
 *   • A gap of under 5 minutes is closed by stretching the previous entry to the
 *     next one's start; longer gaps stay visible. */
fun List<EpgEntry>.tidyListings(): List<EpgEntry> {
    val out = ArrayList<EpgEntry>(this.size)
    val rows = ArrayList<EpgEntry>()
    for (e in this) if (e.end > e.start) rows.add(e)   // drop no-duration rows
    // Sorting by start, then by -end, puts the longest entry first among entries with the same
    // start.
    for (e in rows.sortedWith(compareBy({ it.start }, { -it.end }))) {
        val prev = out.lastOrNull()
        fun copyWithEnd(p: EpgEntry, newEnd: Long) =
            p.copy(end = newEnd)
        when {
            prev == null                  -> out.add(e)
            // The sort guarantees e.start >= prev.start here, so this branch only catches an equal
            // start.
            e.start <= prev.start -> {}                  // same start as previous → keep only the longer (sorted first) → drop this

            // Overlap (e starts inside prev): end prev at e's start.
            e.start < prev.end -> {
                out[out.size - 1] = copyWithEnd(prev, e.start)          // prev ends where e starts
                // e.g. prev 10:00–10:30 and e at 10:02 would leave prev 2 minutes long, so it is
                // dropped.
                if (e.start - prev.start < 3 * 60_000L) {
                    out.removeAt(out.size - 1)          // prev was sub-3-min → drop it
                }
                out.add(e)
            }

            // Short gap: snap prev to the next show's start so there's no gap.
            // A gap of 5 min or more stays visible.
            e.start - prev.end in 1 until 5*60_000L ->
                {
                    // e.g. prev ends 10:30 and e starts 10:33: prev now ends at 10:33. A zero gap
                    // goes to else.
                    out[out.size - 1] = copyWithEnd(prev, e.start)          // stretch previous to this show's start
                    out.add(e)                              // then show e at its own start
                }
            else -> out.add(e)
        }
    }
    return out
}
