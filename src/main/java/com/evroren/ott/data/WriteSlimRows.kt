package com.evroren.ott.data

import java.io.File

/** Write the parsed rows to a slim rows file, keeping only [fields]. */
internal fun writeSlimRows(slim: File, fields: Set<String>, parsed: List<Map<String, String>>) {
    // Delegates entirely to SlimRows, which decides the on-disk format.
    SlimRows.write(slim, fields, parsed)
}
