package com.dalnetec.isptv.data.panel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Demo trial account details. */
@Serializable
data class DemoResponse(
    val status: String = "",
    val message: String = "",
    val username: String = "",
    val password: String = "",
    @SerialName("activation_code") val activationCode: String = "",
    @SerialName("duration_minutes") val durationMinutes: Int = 30,
)
