package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One episode of a series; the id may arrive as a number or a string and is read as text.
 */
@Serializable
data class XtreamEpisode(
    @SerialName("id") private val rawId: JsonElement? = null,
    @SerialName("episode_num") val episodeNum: JsonElement? = null,
    val title: String = "",
    val info: XtreamEpisodeInfo? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
) {
    val id: String get() = rawId.asText()
}
