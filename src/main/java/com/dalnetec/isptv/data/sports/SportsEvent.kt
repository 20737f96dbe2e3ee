package com.dalnetec.isptv.data.sports

import kotlinx.serialization.Serializable

/**
 * Un partido del feed deportivo. Los marcadores llegan como texto y son null mientras el partido
 * no empieza.
 */
@Serializable
data class SportsEvent(
    val homeTeam: String = "",
    val homeBadge: String = "",
    val awayTeam: String = "",
    val awayBadge: String = "",
    val status: String = "",
    val time: String = "",
    val date: String = "",
    val homeScore: String? = null,
    val awayScore: String? = null,
)
