package com.evroren.ott.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

internal suspend fun ModernHomeActivity.loadNowPlaying(row: ModernHomeActivity.Row, ri: Int) {
    // One timestamp for the whole row, so every card is matched against the same instant.
    val now = System.currentTimeMillis()
    // Cards are fetched one after another, each refreshed as soon as its own lookup finishes.
    for ((i, card) in row.cards.withIndex()) {
        // Any failure while fetching just means no programme data for this card.
        val epg = runCatching { source.epg(card.item, 2) }.getOrDefault(emptyList())
        // "Now" is the programme airing at this moment, if any.
        card.now = epg.firstOrNull { it.start <= now && it.end > now }
        ((rowViews.getOrNull(ri) as? ViewGroup)?.getChildAt(1) as? RecyclerView)
            ?.adapter?.notifyItemChanged(i, "now")
        // Warm the hero with the first card of the first row, unless the rows already have focus.
        if (ri == 0 && i == 0 && !rowsBox.hasFocus()) showHero(row, card)
    }
}
