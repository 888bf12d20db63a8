package com.evroren.ott.data

import java.io.File

/** Read the rows of a slim rows file, keeping only [fields]. */
internal fun slimRowsList(
    slim: File,
    fields: Set<String>,
): List<Map<String, String>>? = SlimRows.read(slim, fields)
