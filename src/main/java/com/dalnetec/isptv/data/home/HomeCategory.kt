/*
 * Serializable category id and name, with the constant id "top".
 */
package com.dalnetec.isptv.data.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeCategory(
    val id: String,
    val name: String,
) {
    companion object {
        const val TOP_ID = "top"
    }
}
