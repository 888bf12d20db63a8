/*
 * Holds the app's configuration as one immutable record; every field has a default, so a bare
 * AppConfig() is already a complete value and callers can change single fields through the data
 * class copy.
 */
package com.evroren.ott.data

/**
 * Most text fields default to empty strings and the collections to empty, except adultKeywords,
 * which starts with three entries; only logoUrl and updateUrl are nullable and default to null.
 */
data class AppConfig(
    val appName: String = "Crush OTT",
    val servers: List<String> = emptyList(),
    val logoUrl: String? = null,
    val accentColor: Int = DEFAULT_ACCENT,
    val announcement: String = "",
    val maintenance: Boolean = false,
    val maintenanceMessage: String = "",
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val updateUrl: String? = null,
    val forceUpdate: Boolean = false,
    val supportMessage: String = "",
    val adultKeywords: List<String> = listOf("adult", "xxx", "18+"),
    val allowPlaylistLogin: Boolean = true,
    val settingDefaults: Map<String, String> = emptyMap(),
    val lockedSettings: Set<String> = emptySet(),
    // --- Popups ---
    val popupId: String = "",
    val popupTitle: String = "",
    val popupMessage: String = "",
    val popupEveryStart: Boolean = false,
    val popupUntil: String = "",
    // --- Renewal / expiry ---
    val renewUrl: String = "",
    val expiryWarnDays: Int = 7,
    // --- Reports / Heartbeat ---
    val reportsEnabled: Boolean = true,
    val heartbeatEnabled: Boolean = true,
)
