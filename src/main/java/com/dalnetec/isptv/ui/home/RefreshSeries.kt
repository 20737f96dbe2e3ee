package com.dalnetec.isptv.ui.home

import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.refreshSeries() {
    try {
        val snapshot = requireNotNull(content).refresh("series")
        updSeries = UpdateRow(UpdateRowState.DONE, snapshot.items.size)
    } catch (e: CancellationException) {
        // Cancellation propagates instead of marking the series row as ERROR.
        throw e
    } catch (_: Exception) {
        updSeries = UpdateRow(UpdateRowState.ERROR)
    }
}
