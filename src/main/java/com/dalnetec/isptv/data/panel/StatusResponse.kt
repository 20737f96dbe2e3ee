package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

/**
 * Status/message payload, serialized with the keys `status` and `message`.
 */
@Serializable
data class StatusResponse(
    val status: String = "",
    val message: String = "",
)
