package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamServerInfo(
    val url: String = "",
    /**
     * Kept as a raw JSON value of any shape; not exposed outside this class.
     */
    private val port: JsonElement? = null,
    @SerialName("timestamp_now") private val rawTimestampNow: JsonElement? = null,
) {
    /**
     * Converted on every read; timestamp_now is stored as raw JSON of any shape.
     */
    val timestampNow: Long get() = rawTimestampNow.asLong()
}
