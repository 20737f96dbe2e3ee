package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The `info` section of a VOD reply. Every field has a default, so absent keys decode; duration
 * and release date are read as text, "" when absent.
 */
@Serializable
data class XtreamVodDetails(
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    private val duration: JsonElement? = null,
    private val releasedate: JsonElement? = null,
    val rating: JsonElement? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
) {
    val durationText: String get() = duration.asText()
    val releaseDateText: String get() = releasedate.asText()
}
