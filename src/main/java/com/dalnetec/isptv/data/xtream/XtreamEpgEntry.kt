package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One EPG programme. Title and description arrive base64-encoded; the timestamps may be numbers
 * or strings, in seconds or milliseconds, and are read through asLong().
 */
@Serializable
data class XtreamEpgEntry(
    val title: String = "",
    val description: String = "",
    @SerialName("start_timestamp") val startTimestamp: JsonElement? = null,
    @SerialName("stop_timestamp") val stopTimestamp: JsonElement? = null,
)
