/*
 * Deserialized VOD response; its details and movie_data parts may be absent and default to null.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamVodInfo(
    val info: XtreamVodDetails? = null,
    @SerialName("movie_data") val movieData: XtreamStream? = null,
)
