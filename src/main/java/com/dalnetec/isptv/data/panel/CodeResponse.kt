/*
 * Serializable reply holding a code, empty by default, and an error that stays null unless
 * present.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

@Serializable
data class CodeResponse(
    val code: String = "",
    val error: String? = null
)
