package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class KickEpgLoop(
    private val deferMs: Long,
    private val list: List<LiveChannel>,
    private val model: HomeViewModel,
    private val includeArtwork: Boolean,
) {
    suspend fun CoroutineScope.run() {
        // No EPG request starts until deferMs has passed.
        delay(deferMs)
        list.forEachIndexed { index, channel ->
            val epgCached = model.epg[channel.id]
            // A missing or stale entry gets the full job, which also handles artwork. A fresh
            // entry only fetches missing artwork for the first 8 channels.
            if (epgCached == null || epgCached.needsRefresh()) {
                launch {
                    KickEpgEntryJob(model, includeArtwork, index, channel).run()
                }
            } else if (includeArtwork && index < 8 && !model.art.containsKey(channel.id)) {
                launch {
                    KickEpgArtJob(model, channel).run()
                }
            }
        }
    }
}
