package com.evroren.ott.data

import java.io.File

/** Read a slim rows file → list of maps. */
internal fun readSlimRows(slim: File, fields: Set<String>): List<Map<String, String>>? =
    SlimRows.read(slim, fields)
