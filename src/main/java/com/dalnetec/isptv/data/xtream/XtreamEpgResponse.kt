package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The short EPG of a stream; a reply without `epg_listings` decodes to an empty list.
 */
@Serializable
data class XtreamEpgResponse(
    @SerialName("epg_listings") val listings: List<XtreamEpgEntry> = emptyList(),
)
