/*
 * Holds series metadata decoded by kotlinx.serialization; absent JSON keys take the defaults
 * shown, and loosely typed fields stay as raw JsonElement values.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The release date stays private as raw JSON under the key releaseDate, so callers read it only
 * through releaseDateText.
 */
@Serializable
data class XtreamSeriesDetails(
    val name: String = "",
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    @SerialName("releaseDate")
    private val rawReleaseDate: JsonElement? = null,
    val rating: JsonElement? = null,
    val cover: String? = null,
    @SerialName("backdrop_path")
    val backdropPath: JsonElement? = null
) {
    /**
     * Recomputed from rawReleaseDate via asText on every access; nothing is cached.
     */
    val releaseDateText: String
        get() = rawReleaseDate.asText()
}
