package com.evroren.ott.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Compact binary on-disk store for rows of string fields.
 *
 * Format: MAGIC, the field count and names, the row count, then per row per field
 * a present flag followed by the value when present. Reads return null on a wrong
 * header, a missing requested field, or any error.
 */
object SlimRows {

    // File header; reads reject anything else.
    private const val MAGIC = 0x43525332

    fun write(file: File, fields: Set<String>, rows: List<Map<String, String>>) {
        // Values follow the header's column order, and read() uses the stored header, so reader
        // and writer need not iterate the set the same way.
        val columns = fields.toList()
        val tmp = File(file.path + ".tmp")
        DataOutputStream(BufferedOutputStream(tmp.outputStream(), 64 * 1024)).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(columns.size)
            for (c in columns) out.writeUTF(c)
            out.writeInt(rows.size)
            for (row in rows) for (c in columns) {
                val v = row[c]
                // The flag keeps a missing field apart from an empty string.
                if (v == null) {
                    out.writeBoolean(false)
                } else {
                    out.writeBoolean(true)
                    // Long values are trimmed to keep writeUTF within its length limit.
                    out.writeUTF(if (v.length > 8000) v.take(8000) else v)
                }
            }
        }
        // Replace via the temp file; fall back to delete-then-rename where rename can't overwrite.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /** Null on any corruption / schema mismatch. */
    fun read(file: File, fields: Set<String>): List<Map<String, String>>? = try {
        DataInputStream(BufferedInputStream(file.inputStream(), 64 * 1024)).use { input ->
            if (input.readInt() != MAGIC) return null
            val columns = List(input.readInt()) { input.readUTF() }
            // Extra stored columns are fine; every requested one must be present.
            if (!columns.containsAll(fields)) return null
            val n = input.readInt()
            // Short values are interned so repeats share one instance.
            val pool = HashMap<String, String>()
            List(n) {
                HashMap<String, String>(columns.size * 2).also { m ->
                    for (c in columns) {
                        if (input.readBoolean()) {
                            // Unrequested values are still read, to move the stream past them.
                            var v = input.readUTF()
                            // Columns that weren't requested are skipped.
                            if (c in fields) {
                                if (v.length <= 12) v = pool.getOrPut(v) { v }
                                m[c] = v
                            }
                        }
                    }
                }
            }
        }
    } catch (_: Throwable) {
        null
    }
}
