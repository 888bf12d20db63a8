package com.evroren.ott.ui

/** Delay before a preview starts, in milliseconds. */
const val PREVIEW_DELAY_MS = 400L
