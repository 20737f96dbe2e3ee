package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.sync.withPermit

private class KickEpgEntryJob(
    private val model: HomeViewModel,
    private val includeArtwork: Boolean,
    private val index: Int,
    private val channel: LiveChannel,
) {
    suspend fun run() {
        model.epgSemaphore.withPermit {
            val existing = model.epg[channel.id]
            if (existing == null || existing.needsRefresh()) {
                val entry = model.repo.fetchEpg(channel.id)
                // A changed or first-seen title drops this channel's cached artwork so it is
                // searched again.
                if (model.epg[channel.id]?.title != entry.title) model.art.remove(channel.id)
                model.epg[channel.id] = entry
            }
        }
        // Artwork is only prefetched for the first 8 channels
        if (!includeArtwork || index >= 8) return
        // Artwork already cached for this channel is never searched again.
        if (model.art.containsKey(channel.id)) return
        model.artSemaphore.withPermit {
            val title = model.epg[channel.id]?.title.orEmpty()
            // This return leaves run() itself, but withPermit still releases the permit.
            if (title.isBlank()) return
            val art = model.tmdb.searchArt(title)
            if (art != null) model.art[channel.id] = art
        }
    }
}
