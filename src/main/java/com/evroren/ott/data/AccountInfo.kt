/*
 * Holds account details; expires, maxConnections and expiresAt may be null.
 */
package com.evroren.ott.data

data class AccountInfo(
    val username: String, val status: String, val expires: String?,
    val maxConnections: String?, val outputFormat: String,
    val expiresAt: Long? = null
)
