/*
 * Decodes episode details from JSON. Duration and rating stay raw JSON elements, so both string
 * and numeric values decode.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamEpisodeInfo(
    val plot: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    private val duration: JsonElement? = null,
    val rating: JsonElement? = null,
) {
    /**
     * Empty when duration is missing or JSON null.
     */
    val durationText: String get() = duration.asText()
}
