/*
 * Keeps the state for a time-grid screen. It loads cached home data once, builds the visible
 * channel list from the selected category and fills a per-channel EPG map in the background.
 * Category and channel focus changes are delayed by 400 ms, and each new focus cancels the pending
 * job. EPG fetches share one semaphore, so at most three run at once.
 */
package com.dalnetec.isptv.ui.timegrid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.HomeData
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class TimeGridViewModel(
    private val repo: HomeRepository,
    private val brandingRepository: BrandingRepository,
) : ViewModel() {

    /**
     * This is read again on every access and falls back to a default config when the repository
     * has none.
     */
    val cfg: BrandingConfig
        get() = brandingRepository.current ?: BrandingConfig()

    var loading by mutableStateOf(true)
        private set

    var categories by mutableStateOf<List<HomeCategory>>(emptyList())
        private set

    var selectedCatId by mutableStateOf(HomeCategory.TOP_ID)
        private set

    var channels by mutableStateOf<List<LiveChannel>>(emptyList())
        private set

    val epg = mutableStateMapOf<String, EpgInfo>()           // channel id -> EPG

    var focusedChannel by mutableStateOf<LiveChannel?>(null)
        private set

    var previewUrl by mutableStateOf("")
        private set

    private var data: HomeData? = null
    private var previewJob: Job? = null
    private var catFocusJob: Job? = null
    private val semaphore = Semaphore(3)

    init {
        viewModelScope.launch {
            // A failed load leaves data null, so selectCategory does nothing and the grid stays
            // empty once loading is false.
            data = runCatching { repo.loadCached(cfg) }.getOrNull()
            categories = data?.categories ?: emptyList()
            loading = false
            selectCategory(data?.defaultCategoryId ?: HomeCategory.TOP_ID)
        }
    }

    fun selectCategory(catId: String) {
        val d = data ?: return
        selectedCatId = catId
        // An id that no channel carries gives an empty list, so no channel gets focus.
        channels = if (catId == HomeCategory.TOP_ID) d.topChannels
        else d.allChannels.filter { it.catId == catId }
        channels.firstOrNull()?.let { onChannelFocused(it) }
        // Only the first 40 channels are prefetched; the others load when they are focused.
        kickEpg(channels.take(40))
    }

    fun onCategoryFocused(catId: String) {
        catFocusJob?.cancel()
        // The pending job is cancelled before this check, so returning to the selected category
        // drops a queued switch.
        if (catId == selectedCatId) return
        catFocusJob = viewModelScope.launch {
            delay(400)
            selectCategory(catId)
        }
    }

    fun onChannelFocused(ch: LiveChannel) {
        focusedChannel = ch
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            delay(400)
            previewUrl = ch.url
        }
        // This is checked again inside the permit, because another fetch for the same id may
        // finish while this one waits.
        if (epg[ch.id]?.loaded != true) {
            viewModelScope.launch {
                semaphore.withPermit {
                    if (epg[ch.id]?.loaded != true) epg[ch.id] = repo.fetchEpg(ch.id)
                }
            }
        }
    }

    private fun kickEpg(list: List<LiveChannel>) {
        for (ch in list) {
            if (epg[ch.id]?.loaded == true) continue
            viewModelScope.launch {
                semaphore.withPermit {
                    if (epg[ch.id]?.loaded != true) epg[ch.id] = repo.fetchEpg(ch.id)
                }
            }
        }
    }
}
