package com.dalnetec.isptv.data.prefs

import kotlinx.serialization.Serializable

// Resume info for a series episode: the episode ID and the container
// extension to play it with.
@Serializable
data class SeriesResume(
    val episodeId: String,
    val ext: String = "mp4",
)
