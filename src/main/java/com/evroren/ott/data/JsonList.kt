package com.evroren.ott.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.EOFException
import java.io.Reader

// Streaming reader for a top-level JSON array of flat objects. Each object is reduced to
// the requested fields, with values kept as strings, so the whole response never has to
// be held as a parse tree.
internal object JsonList {

    fun read(reader: Reader, fields: Set<String>): List<Map<String, String>> {
        val json = JsonReader(reader)
        // Lenient mode tolerates slightly malformed server JSON.
        json.isLenient = true

        // An empty body yields an empty list instead of an error.
        val top = try { json.peek() } catch (e: EOFException) { return emptyList() }
        // Any other top level, such as an error object, also gives an empty list.
        if (top != JsonToken.BEGIN_ARRAY) return emptyList()

        val out = ArrayList<Map<String, String>>()
        json.beginArray()
        while (json.hasNext()) {
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                // Nothing sensible to do with a non-object element; skipping keeps the rest
                // of the list readable.
                json.skipValue()
                continue
            }
            val row = HashMap<String, String>(fields.size * 2)
            json.beginObject()
            while (json.hasNext()) {
                val name = json.nextName()
                if (name !in fields) {
                    json.skipValue()
                    continue
                }
                when (json.peek()) {
                    // Numbers are kept in their string form; the caller decides the type.
                    JsonToken.STRING, JsonToken.NUMBER -> row[name] = json.nextString()
                    // Booleans are stored as "true" or "false".
                    JsonToken.BOOLEAN -> row[name] = json.nextBoolean().toString()
                    else -> json.skipValue()
                }
            }
            json.endObject()
            // A row with none of the requested fields is still added, as an empty map.
            out.add(row)
        }
        json.endArray()
        return out
    }
}
