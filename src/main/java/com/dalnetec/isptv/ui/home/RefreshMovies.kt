package com.dalnetec.isptv.ui.home

import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.refreshMovies() {
    try {
        // If content is null, requireNotNull throws and the row shows ERROR.
        val snapshot = requireNotNull(content).refresh("movies")
        updMovies = UpdateRow(UpdateRowState.DONE, snapshot.items.size)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        updMovies = UpdateRow(UpdateRowState.ERROR)
    }
}
