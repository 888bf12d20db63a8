/*
 * Holds one set of login details that SessionStore saves and restores.
 */
package com.evroren.ott.data

data class SavedLogin(
    val type: String,
    val server: String,
    val user: String,
    val pass: String,
    val m3u: String,
    val format: String, // preferred stream format
)
