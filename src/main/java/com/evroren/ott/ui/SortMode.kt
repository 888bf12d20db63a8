package com.evroren.ott.ui

/** Per-section list ordering. PLAYLIST = the provider's own order (the
 *  default, and the fallback for any bad stored value). */
enum class SortMode(val label: String) {
    /**
     * Declaration order is the picker's row order; ordinal marks the checked row.
     */
    PLAYLIST("Order in playlist"),
    UPDATED("Recently updated"),
    AZ("A – Z"),
    ZA("Z – A"),
}
