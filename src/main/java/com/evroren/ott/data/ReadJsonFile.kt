package com.evroren.ott.data

import java.io.File

/** Read a UTF-8 JSON list file and parse out the fields we keep. */
internal fun readJsonFile(f: File, fields: Set<String>): List<Map<String, String>> =
    f.bufferedReader().use { JsonList.read(it, fields) }
