package com.evroren.ott.ui

import android.content.Context
import com.evroren.ott.data.Category
import com.evroren.ott.data.ContentSource
import com.evroren.ott.data.Library
import com.evroren.ott.data.MediaItem
import com.evroren.ott.data.Parental
import com.evroren.ott.data.Profiles
import com.evroren.ott.data.RemoteConfig
import com.evroren.ott.data.Section

/**
 * The ordered list of rows a panel shows for a content type: the built-in rows
 * (favourites / recently watched / all / recently added) followed by the
 * provider's categories, and the items shown for each row.
 */
object Lists {
    const val FAVS = "__favs"
    const val RECENT = "__recent"
    const val NEW = "__new"
    const val ALL = "__all"

    suspend fun categories(
        source: ContentSource, section: Section, withAll: Boolean
    ): List<Category> {
        val list = ArrayList<Category>()
        if (section == Section.LIVE) {
            list += Category(RECENT, "Recently viewed")
            list += Category(FAVS, "Favourites")
            if (withAll) list += Category(ALL, "All channels")
        } else {
            list += Category(FAVS, "Favourites")
            list += Category(RECENT, "Recently watched")
            if (withAll) list += Category(ALL, if (section == Section.MOVIES) "All movies" else "All shows")
            list += Category(NEW, "Recently added")
        }
        list += visibleCategories(source, section)
        return list
    }

    suspend fun visibleCategories(source: ContentSource, section: Section): List<Category> {
        val cats = source.categories(section)
        return if (Profiles.kidsNow) cats.filter(Profiles::kidsAllows) else cats
    }

    /** Drop catalogue items whose category a kids profile may not see. */
    suspend fun kidsFilter(source: ContentSource, section: Section, list: List<MediaItem>): List<MediaItem> {
        if (!Profiles.kidsNow) return list
        val allow = visibleCategories(source, section).map { it.id }.toSet()
        return list.filter { it.categoryId in allow }
    }

    /** Items for a row, sorted for display (user sort preference, or provider order). */
    suspend fun items(
        ctx: Context, source: ContentSource, section: Section, cat: Category
    ): List<MediaItem> {
        val list = rawItems(ctx, source, section, cat)
        // These rows keep the order they come in and ignore the user's sort preference.
        if (cat.id == RECENT || cat.id == NEW) return list
        val mode = Sorting.get(ctx, Sorting.keyFor(section))
        if (cat.id == FAVS && mode == SortMode.PLAYLIST) {
            // Favourites follow the provider's playlist order.
            val position = HashMap<String, Int>()
            // If the catalogue fetch fails, every favourite gets Int.MAX_VALUE, and because
            // sortedBy is stable the saved favourites order is kept. putIfAbsent makes the first
            // catalogue position win for a duplicate key.
            runCatching { source.all(section) }.getOrDefault(emptyList())
                .forEachIndexed { i, it -> position.putIfAbsent(it.key, i) }
            return list.sortedBy { position[it.key] ?: Int.MAX_VALUE }
        }
        return Sorting.apply(list, mode)
    }

    private suspend fun rawItems(
        ctx: Context, source: ContentSource, section: Section, cat: Category
    ): List<MediaItem> {
        // Built-in ids are handled here, and every other id is passed to the provider.
        when (cat.id) {
            FAVS -> {
                val sectionFavs = Library.favourites(ctx).filter { it.section == section }
                val fresh = runCatching { source.all(section) }.getOrDefault(emptyList())
                    .associateBy { it.key }
                // A favourite is swapped for the catalogue's current copy with the same key. If it
                // is no longer listed, or the fetch failed, the saved copy is shown instead.
                return sectionFavs.map { fresh[it.key] ?: it }
            }
            RECENT -> return Library.recents(ctx).filter { it.section == section }
            ALL -> {
                val hideAdult = Parental.hidesAdult(ctx)
                val adultCats = if (hideAdult)
                    source.categories(section).filter { it.adult }.map { it.id }.toSet()
                else emptySet()
                val all = source.all(section).filter { item ->
                    !(hideAdult && (item.categoryId in adultCats || RemoteConfig.isAdult(item.name)))
                }
                return kidsFilter(source, section, all)
            }
            NEW -> {
                // Kids mode scans more of the catalogue before filtering.
                val scan = if (Profiles.kidsNow) 2000 else 150
                val latest = source.latest(section, scan, false)
                return kidsFilter(source, section, latest).take(150)
            }
        }
        return source.items(section, cat.id)
    }

    /**
     * The Catch Up channel list: every live channel with catch-up support
     * (archiveDays > 0) in the given category (or all of them), with adult
     * content hidden while locked, ordered by the "catchup" sort preference.
     */
    suspend fun catchupChannels(
        ctx: Context, source: ContentSource, cat: Category
    ): List<MediaItem> {
        val hideAdult = Parental.hidesAdult(ctx)
        val adultCats = if (hideAdult)
            source.categories(Section.LIVE).filter { it.adult }.map { it.id }.toSet()
        else emptySet()
        val live = kidsFilter(source, Section.LIVE, source.all(Section.LIVE))
        val filtered = live.filter { item ->
            item.archiveDays > 0 && (cat.id == ALL || item.categoryId == cat.id) &&
                (!hideAdult || (item.categoryId !in adultCats && !RemoteConfig.isAdult(item.name)))
        }
        return Sorting.apply(filtered, Sorting.get(ctx, "catchup"))
    }

    /**
     * The Catch Up category list: "All catch up channels" plus every visible
     * live category that holds at least one catch-up channel, in the provider's
     * category order.
     */
    suspend fun catchupCategories(source: ContentSource): List<Category> {
        val archiveCatIds = source.all(Section.LIVE)
            .filter { it.archiveDays > 0 }.map { it.categoryId }.toSet()
        val list = ArrayList<Category>()
        // This entry is always present, even when no channel supports catch-up.
        list += Category(ALL, "All catch up channels")
        list += visibleCategories(source, Section.LIVE).filter { it.id in archiveCatIds }
        return list
    }

    /** Category label, suffixed when the PIN still guards it. */
    fun label(ctx: Context, cat: Category): String =
        if (cat.adult && Parental.hidesAdult(ctx)) cat.name + " (locked)" else cat.name

    /**
     * This must use the same condition as label so the "(locked)" suffix matches the lock.
     */
    fun isLocked(ctx: Context, cat: Category): Boolean =
        cat.adult && Parental.hidesAdult(ctx)

    fun emptyText(cat: Category): String = when (cat.id) {
        FAVS -> "No favourites here yet. Hold OK on anything to add it."
        RECENT -> "Nothing watched yet."
        NEW -> "Nothing new yet."
        else -> "Nothing in this category yet"
    }
}
