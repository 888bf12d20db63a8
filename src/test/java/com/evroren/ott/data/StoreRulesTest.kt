package com.evroren.ott.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.StringReader

/** The catalogue's on-disk rows: JsonList reads panel answers, SlimRows stores and reloads them. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val dir get() = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun jsonListKeepsTheAskedFieldsOfEachObjectAsStrings() {
        val fields = setOf("stream_id", "name", "rating", "tv_archive", "epg_channel_id")
        val rows = JsonList.read(StringReader("""[
            {"stream_id": 12, "name": "Sport One", "rating": 7.5, "tv_archive": true, "epg_channel_id": null,
             "direct_source": {"a": [1, {"b": 2}]}, "num": 3},
            5, "text", [1, 2],
            {"other": 1},
            {name: 'Lenient', stream_id: 44}
        ]"""), fields)
        assertEquals(listOf(
            mapOf("stream_id" to "12", "name" to "Sport One", "rating" to "7.5", "tv_archive" to "true"),
            emptyMap(),
            mapOf("name" to "Lenient", "stream_id" to "44"),
        ), rows)
        // An empty body or the panel's error object is no list
        assertEquals(emptyList<Map<String, String>>(), JsonList.read(StringReader(""), fields))
        assertEquals(emptyList<Map<String, String>>(), JsonList.read(StringReader("""{"user_info":{"auth":0}}"""), fields))
    }

    @Test
    fun slimRowsRoundTripAndRefuseWhatTheyCannotAnswer() {
        val f = File(dir, "rows.bin")
        val rows = listOf(
            mapOf("id" to "1", "name" to "Ünïcode ✓ \"quoted\"", "cat" to ""),
            mapOf("id" to "2"),
            mapOf("id" to "3", "name" to "x".repeat(9000), "cat" to "7", "unasked" to "dropped"),
        )
        File(f.path + ".tmp").writeText("left over")
        SlimRows.write(f, setOf("id", "name", "cat"), rows)
        assertFalse(File(f.path + ".tmp").exists())
        val back = SlimRows.read(f, setOf("id", "name", "cat"))!!
        assertEquals(rows[0], back[0])
        // A missing value stays missing; an empty one stays empty; long values are cut at 8000
        assertEquals(mapOf("id" to "2"), back[1])
        assertEquals(8000, back[2]["name"]!!.length)
        assertEquals(mapOf("id" to "3", "cat" to "7"), back[2] - "name")
        // Fewer fields read back only those; a field the file lacks gives no rows at all
        assertEquals(listOf("1", "2", "3").map { mapOf("id" to it) }, SlimRows.read(f, setOf("id")))
        assertNull(SlimRows.read(f, setOf("id", "rating")))
        // A rewrite replaces the file; a foreign, cut short or missing file reads as null
        SlimRows.write(f, setOf("id"), rows.take(1))
        assertEquals(listOf(mapOf("id" to "1")), SlimRows.read(f, setOf("id")))
        val full = File(dir, "full.bin").also { SlimRows.write(it, setOf("id", "name"), rows) }
        File(dir, "cut.bin").writeBytes(full.readBytes().copyOf(full.length().toInt() - 3))
        assertNull(SlimRows.read(File(dir, "cut.bin"), setOf("id")))
        File(dir, "json.bin").writeText("""[{"id":"1"}]""")
        assertNull(SlimRows.read(File(dir, "json.bin"), setOf("id")))
        assertNull(SlimRows.read(File(dir, "none.bin"), setOf("id")))
        // What JsonList reads from the panel survives the slim file unchanged
        val parsed = JsonList.read(StringReader("""[{"stream_id":"7","name":"Evening News","added":"1700000000"}]"""),
            setOf("stream_id", "name", "added", "rating"))
        SlimRows.write(f, setOf("stream_id", "name", "added", "rating"), parsed)
        assertEquals(parsed, SlimRows.read(f, setOf("stream_id", "name", "added", "rating")))
    }
}
