/*
 * Drives a live-TV player screen. On creation it loads cached channel state, narrows it to the
 * requested category, finds the starting stream and tunes to it. Zapping and jumping move an index
 * through that list. Each tune publishes the channel, shows a banner that hides itself after five
 * seconds, and fetches programme info once per channel into a cache. Compose state fields expose
 * the current channel, programme info and banner visibility to the UI.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LivePlayerViewModel(
    private val repo: HomeRepository,
    private val brandingRepository: BrandingRepository,
    private val startStreamId: String,
    private val catId: String,
) : ViewModel() {

    /**
     * Falls back to a default config when the repository has none, and is re-read on every access.
     */
    private val cfg: BrandingConfig
        get() = brandingRepository.current ?: BrandingConfig()

    var channels: List<LiveChannel> = emptyList(); private set
    private var index = 0
    var current by mutableStateOf<LiveChannel?>(null); private set

    var epgInfo by mutableStateOf(EpgInfo()); private set
    var bannerVisible by mutableStateOf(true); private set

    private val epgCache = mutableMapOf<String, EpgInfo>()
    private var hideJob: Job? = null

    init {
        viewModelScope.launch {
            // A failed load gives an empty list, so zap and tune then do nothing.
            val state = runCatching { repo.loadCached(cfg) }.getOrNull()
            channels = when {
                state == null -> emptyList()
                catId == HomeCategory.TOP_ID -> state.topChannels
                catId.isNotBlank() -> state.allChannels.filter { it.catId == catId }
                else -> state.allChannels
            }
            // An unknown start id gives -1, which is clamped to 0 so the first channel plays.
            index = channels.indexOfFirst { it.id == startStreamId }.coerceAtLeast(0)
            tune()
        }
    }

    fun zap(delta: Int) {
        if (channels.isEmpty()) return
        // Adding size keeps the sum non-negative for delta down to -size. For example, index 0,
        // delta -1 and size 10 give 9.
        index = (index + delta + channels.size) % channels.size
        tune()
    }

    fun jumpTo(ch: LiveChannel) {
        val i = channels.indexOfFirst { it.id == ch.id }
        if (i >= 0 && i != index) {
            index = i
            tune()
        }
    }

    private fun tune() {
        val ch = channels.getOrNull(index) ?: return
        current = ch
        epgInfo = epgCache[ch.id] ?: EpgInfo()
        showBanner()
        viewModelScope.launch {
            val epg = epgCache[ch.id] ?: repo.fetchEpg(ch.id).also { epgCache[ch.id] = it }
            // Drops a result that arrives after the user has moved to another channel.
            if (current?.id == ch.id) epgInfo = epg
        }
    }

    fun toggleBanner() {
        if (bannerVisible) {
            bannerVisible = false
            hideJob?.cancel()
        } else showBanner()
    }

    fun showBanner() {
        bannerVisible = true
        // Cancelling first restarts the five-second timer instead of letting an older hide fire
        // early.
        hideJob?.cancel()
        hideJob = viewModelScope.launch {
            delay(5_000)
            bannerVisible = false
        }
    }
}
