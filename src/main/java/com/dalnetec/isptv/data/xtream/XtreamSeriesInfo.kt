package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.Serializable

/**
 * Defaults let a response missing either key still decode.
 */
@Serializable
data class XtreamSeriesInfo(
    val info: XtreamSeriesDetails? = null,
    /**
     * `episodes` is a JSON object whose entries are arrays of episode objects; null when absent.
     */
    val episodes: Map<String, List<XtreamEpisode>>? = null,
)
