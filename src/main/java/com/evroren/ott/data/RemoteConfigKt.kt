@file:JvmName("RemoteConfigKt")

package com.evroren.ott.data

/** Default accent colour (ARGB). */
val DEFAULT_ACCENT: Int = 0xFF1E4C9A.toInt()
