package com.evroren.ott.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-disk programme guide. Programmes are stored in SQLite (indexed by channel + start time)
 * and queried per channel. [replaceAll] rewrites the table wholesale when a fresh guide
 * arrives; [query] reads a channel's programmes that have not yet ended at the given time.
 */
class EpgStore private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "epg.db", null, 1) {

    init {
        // Write-ahead logging lets guide queries run while a refresh writes.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        createTable(db, "programmes")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The guide is a cache that the next replaceAll refills, so it is discarded rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS programmes")
        onCreate(db)
    }

    private fun createTable(db: SQLiteDatabase, name: String) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $name (" +
                "channel TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, " +
                "title TEXT NOT NULL, descr TEXT NOT NULL)",
        )
        // Only the live table gets the index. The scratch table is filled unindexed and indexed
        // after the swap.
        if (name == "programmes") {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_prog ON programmes(channel, start)")
        }
    }

    /**
     * Replaces the whole guide with the rows produced by [fill]. The new rows are inserted
     * into a scratch table and only swapped in once at least one row was stored, so the
     * existing guide stays usable otherwise. Rows are committed in chunks of 5000.
     * @return how many programmes were stored.
     * @throws IOException when [fill] produced no programmes.
     */
    @Throws(IOException::class)
    fun replaceAll(fill: (row: (String, Long, Long, String, String) -> Unit) -> Unit): Int {
        val db = writableDatabase
        db.inTransaction {
            db.execSQL("DROP TABLE IF EXISTS programmes_new")
            createTable(db, "programmes_new")
        }
        val st = db.compileStatement(
            "INSERT INTO programmes_new (channel, start, stop, title, descr) VALUES (?,?,?,?,?)"
        )
        var count = 0
        db.beginTransaction()
        try {
            fill { channel, start, stop, title, descr ->
                st.bindString(1, channel)
                st.bindLong(2, start)
                st.bindLong(3, stop)
                st.bindString(4, title)
                st.bindString(5, descr)
                st.executeInsert()
                count++
                if (count % 5000 == 0) {
                    // Commit this chunk and open the next, so the finally block always has an open
                    // transaction to end. If fill throws, earlier chunks stay in programmes_new,
                    // but the live table is never touched, and the next call drops the scratch
                    // table first.
                    db.setTransactionSuccessful(); db.endTransaction()
                    db.beginTransaction()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            st.close()
        }

        if (count == 0) {
            db.inTransaction { db.execSQL("DROP TABLE IF EXISTS programmes_new") }
            // Don't replace the old guide with an empty result.
            throw IOException("The TV guide had no programmes for your channels")
        }

        // Swap: drop the live table and rename the freshly-built one into place.
        db.inTransaction {
            db.execSQL("DROP TABLE IF EXISTS programmes")
            db.execSQL("ALTER TABLE programmes_new RENAME TO programmes")
            // Dropping programmes also dropped idx_prog, so it must be rebuilt on the renamed
            // table.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_prog ON programmes(channel, start)")
        }
        // Rebuild the full-text index over the fresh guide for title search; failures are ignored.
        runCatching {
            db.inTransaction {
                db.execSQL("DROP TABLE IF EXISTS programmes_fts")
                db.execSQL("CREATE VIRTUAL TABLE programmes_fts USING fts4(title)")
                // The docid mirrors the programmes rowid that search joins on. Rowids change with
                // every swap, so the index is rebuilt each time. If this fails, search falls back
                // to LIKE.
                db.execSQL("INSERT INTO programmes_fts(docid, title) SELECT rowid, title FROM programmes")
            }
        }
        return count
    }

    private inline fun SQLiteDatabase.inTransaction(block: () -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    suspend fun query(channel: String, from: Long, limit: Int): List<EpgEntry> =
        withContext(Dispatchers.IO) {
            val out = ArrayList<EpgEntry>()
            // Stored channel ids only match if they are lowercase, since the lookup key is
            // lowercased.
            val args = arrayOf(channel.lowercase(), from.toString(), limit.toString())
            readableDatabase.rawQuery(
                "SELECT start, stop, title, descr FROM programmes " +
                    "WHERE channel = ? AND stop > ? ORDER BY start LIMIT ?",
                args,
            ).use { c ->
                while (c.moveToNext()) {
                    // The column order is start, stop, title, descr, while EpgEntry takes the
                    // title first.
                    out += EpgEntry(c.getString(2), c.getLong(0), c.getLong(1), c.getString(3))
                }
            }
            // Tidy the listings before returning them.
            out.tidyListings()
        }

    /** One row of a programme search result — the match plus the channel it airs on. */
    class Hit(val channel: String, val start: Long, val stop: Long, val title: String, val descr: String)

    /**
     * Searches programme titles across the whole guide, airing within [from, to).
     * Uses the FTS title index, treating the query as a prefix search per word; if the
     * query has no words or the FTS search fails, falls back to a LIKE scan.
     */
    suspend fun search(text: String, from: Long, to: Long, limit: Int): List<Hit> =
        withContext(Dispatchers.IO) {
            /**
             * Splitting on anything but letters and digits keeps FTS operators and quotes out of
             * MATCH. Each word becomes a prefix term, e.g. "Match of the Day!" gives "match* of*
             * the* day*".
             */
            val words = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
            if (words.isNotEmpty()) {
                runCatching {
                    val match = words.joinToString(" ") { "$it*" }
                    val out = ArrayList<Hit>()
                    // Argument order follows the placeholders: start before to, stop after from,
                    // meaning the programme overlaps [from, to).
                    val args = arrayOf(match, to.toString(), from.toString(), limit.toString())
                    readableDatabase.rawQuery(
                        "SELECT p.channel, p.start, p.stop, p.title, p.descr FROM programmes_fts f " +
                            "JOIN programmes p ON p.rowid = f.docid " +
                            "WHERE f.title MATCH ? AND p.start < ? AND p.stop > ? " +
                            "ORDER BY p.start DESC LIMIT ?",
                        args,
                    ).use { c ->
                        while (c.moveToNext()) {
                            out += Hit(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4))
                        }
                    }
                    return@runCatching out
                }.onSuccess { return@withContext it }
            }
            // Fallback (e.g. the FTS index may not exist yet): LIKE scan with escaped wildcards.
            val out = ArrayList<Hit>()
            /**
             * Escapes the escape character first, then the wildcards. For example, 50%_off becomes
             * %50\%\_off%.
             */
            val pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            val args = arrayOf(pattern, to.toString(), from.toString(), limit.toString())
            readableDatabase.rawQuery(
                "SELECT channel, start, stop, title, descr FROM programmes " +
                    "WHERE title LIKE ? ESCAPE '\\' AND start < ? AND stop > ? ORDER BY start DESC LIMIT ?",
                args,
            ).use { c ->
                while (c.moveToNext()) {
                    out += Hit(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4))
                }
            }
            out
        }

    /** True when no guide data is stored or the table can't be read. */
    fun isEmpty(): Boolean = runCatching {
        // A missing table throws and counts as empty.
        readableDatabase.rawQuery("SELECT 1 FROM programmes LIMIT 1", null).use { !it.moveToFirst() }
    }.getOrDefault(true)

    /** Drops all cached guide data. */
    suspend fun clear() = withContext(Dispatchers.IO) {
        val db = writableDatabase
        db.inTransaction {
            // This keeps the table and its index. Dropping the FTS table sends later searches to
            // the LIKE fallback.
            db.execSQL("DELETE FROM programmes")
            db.execSQL("DROP TABLE IF EXISTS programmes_fts")
        }
    }

    companion object {
        @Volatile private var instance: EpgStore? = null
        fun get(ctx: Context): EpgStore = instance ?: synchronized(this) {
            // The application context keeps the singleton from holding an Activity. The second
            // check stops two threads from both creating an instance.
            instance ?: EpgStore(ctx.applicationContext).also { instance = it }
        }
    }
}
