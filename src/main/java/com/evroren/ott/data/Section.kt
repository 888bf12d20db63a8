/*
 * Lists the three browsing sections, each carrying its display label.
 */
package com.evroren.ott.data

enum class Section(val label: String) { LIVE("Live TV"), MOVIES("Movies"), SERIES("Series") }
