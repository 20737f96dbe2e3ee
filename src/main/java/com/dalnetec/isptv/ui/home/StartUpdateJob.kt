package com.dalnetec.isptv.ui.home

import java.util.concurrent.CancellationException

private class StartUpdateJob(private val model: HomeViewModel) {
    suspend fun run() {
        try {
            model.brandingRepository.load()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, and only other failures are
            // ignored.
            throw e
        } catch (e: Exception) {
            // Branding refresh failures are ignored
        }
    }
}
