/*
 * Serializable sports settings holding a key, a URL and leagues, each defaulting to empty when
 * absent.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SportsConfig(
    @SerialName("api_key") val apiKey: String = "",

    @SerialName("my_sports_url") val mySportsUrl: String = "",

    val leagues: List<SportsLeague> = emptyList()
)
