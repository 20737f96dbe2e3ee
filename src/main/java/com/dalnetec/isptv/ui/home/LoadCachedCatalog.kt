package com.dalnetec.isptv.ui.home

import java.util.concurrent.CancellationException

/**
 * Muestra el catálogo cacheado del provider activo. Solo muestra el mensaje
 * de error si tampoco hay datos cargados.
 */
internal suspend fun HomeViewModel.loadCachedCatalog() {
    try {
        val c = repo.loadCached(cfg, true)
        applyCatalog(c)
        updLive = UpdateRow(UpdateRowState.DONE, c.allChannels.size)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not reported as a failed load.
        throw e
    } catch (_: Exception) {
        updLive = UpdateRow(UpdateRowState.ERROR)
        loading = false
        // Keeps loaded data on screen; the message appears only when nothing is loaded.
        if (data == null) {
            errorMsg = "No se pudo cargar la lista de canales.\nVerifica tu conexión."
        }
    }
}
