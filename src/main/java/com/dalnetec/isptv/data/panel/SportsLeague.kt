package com.dalnetec.isptv.data.panel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single sports league, serialized with the keys
 *   `league_id`, `league_name`, `sport` and `league_logo`.
 */
@Serializable
data class SportsLeague(
    @SerialName("league_id") val leagueId: String = "",
    @SerialName("league_name") val leagueName: String = "",
    val sport: String = "",
    @SerialName("league_logo") val leagueLogo: String = "",
)
