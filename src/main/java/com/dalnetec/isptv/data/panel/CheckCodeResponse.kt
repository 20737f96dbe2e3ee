/*
 * Serializable reply of four strings; each one falls back to an empty string when its key is
 * missing.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

@Serializable
data class CheckCodeResponse(
    val status: String = "",
    val name: String = "",
    val passw: String = "",
    val message: String = ""
)
