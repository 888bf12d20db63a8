/*
 * Holds a category's id and name, with an adult flag that defaults to false.
 */
package com.evroren.ott.data

data class Category(
    val id: String,
    val name: String,
    val adult: Boolean = false
)
