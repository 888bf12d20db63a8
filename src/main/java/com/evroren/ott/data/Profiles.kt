package com.evroren.ott.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profiles: each profile has a name and a kids flag, and owns its own
 * library/positions/watched data. Profile id 0 is the "Main" profile and keeps the
 * base SharedPreferences names.
 */
object Profiles {

    class Profile(val id: Int, val name: String, val kids: Boolean)

    @Volatile private var currentId = -1

    /** Kids mode of the active profile, cached. */
    @Volatile var kidsNow = false
        private set

    private val kidsWords = listOf(
        "kid", "family", "cartoon", "junior", "child", "disney", "nick", "animation",
        "animated", "toon", "baby",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Profile> {
        val raw = prefs(ctx).getString("list", null)
        val list = runCatching {
            val a = JSONArray(raw ?: "[]")
            (0 until a.length()).map { val o = a.getJSONObject(it); Profile(o.getInt("id"), o.getString("name"), o.optBoolean("kids")) }
        }.getOrDefault(emptyList())
        // The stored list may be missing or unreadable, so Main (id 0) is prepended whenever it is
        // absent.
        return if (list.any { it.id == 0 }) list else listOf(Profile(0, "Main", false)) + list
    }

    private fun save(ctx: Context, list: List<Profile>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("kids", it.kids)) }
        prefs(ctx).edit().putString("list", a.toString()).apply()
    }

    fun current(ctx: Context): Profile {
        // -1 means not yet read from prefs.
        if (currentId < 0) currentId = prefs(ctx).getInt("current", 0)
        // A stored id with no matching profile falls back to the first entry.
        return all(ctx).firstOrNull { it.id == currentId } ?: all(ctx).first()
    }

    /** Prefs file name for the active profile — profile 0 keeps the base name. */
    fun prefsName(base: String): String {
        // Before load (id -1) and for Main, the base file name is used.
        val id = if (currentId > 0) currentId else return base
        return "${base}_p$id"
    }

    /** Reads the active profile id and its kids mode from prefs. */
    fun load(ctx: Context) {
        currentId = prefs(ctx).getInt("current", 0)
        kidsNow = current(ctx).kids
    }

    fun switchTo(ctx: Context, id: Int) {
        // Set before the kids flag and cache reset so prefsName already resolves to the new
        // profile.
        currentId = id
        prefs(ctx).edit().putInt("current", id).apply()
        kidsNow = current(ctx).kids
        // Reset library caches for the new profile.
        Library.resetCache()
    }

    fun add(ctx: Context, name: String, kids: Boolean): Profile {
        val list = all(ctx)
        // Max id plus one never collides with a listed profile; the first added profile gets 1.
        val id = (list.maxOfOrNull { it.id } ?: 0) + 1
        val p = Profile(id, name, kids)
        save(ctx, list + p)
        return p
    }

    fun update(ctx: Context, id: Int, name: String, kids: Boolean) {
        save(ctx, all(ctx).map { if (it.id == id) Profile(id, name, kids) else it })
        kidsNow = current(ctx).kids
    }

    fun delete(ctx: Context, id: Int) {
        if (id == 0) return // the base Main profile can't be removed
        save(ctx, all(ctx).filter { it.id != id })
        // These names must match the "${base}_p$id" form built by prefsName.
        listOf("library", "positions", "watched", "show_progress", "show_progress_meta", "channel_stats").forEach {
            ctx.getSharedPreferences("${it}_p$id", Context.MODE_PRIVATE).edit().clear().apply()
        }
        // Deleting the active profile falls back to Main.
        if (currentId == id) switchTo(ctx, 0)
    }

    fun isKids(ctx: Context) = current(ctx).kids

    /** Kids-mode filter: non-adult categories whose name contains a kids word. */
    fun kidsAllows(cat: Category): Boolean {
        if (cat.adult) return false
        // Case-insensitive substring match, so "Nickelodeon" passes via "nick"; the adult flag is
        // checked first and always wins.
        return kidsWords.any { cat.name.contains(it, ignoreCase = true) }
    }
}
