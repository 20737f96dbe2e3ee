/*
 * Result returned by PanelApi.registerDevice: status, code and message, each defaulting to an
 * empty string.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val status: String = "",
    val code: String = "",
    val message: String = "",
)
