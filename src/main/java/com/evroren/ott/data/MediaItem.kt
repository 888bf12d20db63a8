package com.evroren.ott.data

/** Plain media model for live channels, VOD and series. */
data class MediaItem(
    val id: String,
    val name: String,
    val logo: String?,
    val streamUrl: String?,
    val section: Section,
    val categoryId: String = "",
    val added: Long = 0,
    val isSeries: Boolean = false,
    val num: Int = 0,
    /** EPG channel id; null when the item has no guide. */
    val epgId: String? = null,
    /** Days of catch-up archive this live channel supports; 0 = no catch-up. */
    val archiveDays: Int = 0,
    val rating: String? = null
) {
    val isLive get() = section == Section.LIVE
    /**
     * Section name and isSeries are part of the key, so equal ids from different sections, or a
     * series and a movie, stay distinct.
     */
    val key get() = "${section.name}:$isSeries:$id"
}
