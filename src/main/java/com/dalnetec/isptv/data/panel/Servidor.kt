/*
 * Serializable title and poster URL pair; fields missing from the input decode as empty strings.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

@Serializable
data class Servidor(
    val title: String = "",
    val hdPosterUrl: String = ""
)
