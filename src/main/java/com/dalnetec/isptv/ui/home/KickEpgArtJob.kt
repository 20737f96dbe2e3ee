package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.sync.withPermit

private class KickEpgArtJob(
    private val model: HomeViewModel,
    private val channel: LiveChannel,
) {
    suspend fun run() {
        model.artSemaphore.withPermit {
            val title = model.epg[channel.id]?.title.orEmpty()
            // A blank or missing title ends run() without a search, and the permit is still
            // released.
            if (title.isBlank()) return
            val art = model.tmdb.searchArt(title)
            if (art != null) model.art[channel.id] = art
        }
    }
}
