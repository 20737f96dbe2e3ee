/*
 * Serializable entry holding an ID, type, name, icon and extension.
 */
package com.dalnetec.isptv.data.prefs

import kotlinx.serialization.Serializable

/**
 * Missing icon or ext fields decode as empty strings.
 */
@Serializable
data class MyListItem(
    val id: String,
    val type: String,
    val name: String,
    val icon: String = "",
    val ext: String = "",
)
