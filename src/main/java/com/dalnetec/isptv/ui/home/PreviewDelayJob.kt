package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.delay

private class PreviewDelayJob(
    private val previewDelayMs: Long,
    private val model: HomeViewModel,
    private val channel: LiveChannel,
) {
    suspend fun run() {
        // If the job is cancelled during the delay, previewUrl keeps its previous value.
        delay(previewDelayMs)
        model.previewUrl = channel.url
    }
}
