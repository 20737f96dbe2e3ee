package com.dalnetec.isptv.ui.grid

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.ui.navigation.Routes
import java.util.concurrent.CancellationException

/**
 * Routing for a tapped Grid tile. Ordinary categories open details. In the
 * continue-watching category, movies go straight to the player and series
 * resume the saved episode when there is one.
 */
internal suspend fun openGridItem(
    type: String,
    item: CatalogItem,
    category: String,
    app: App,
    navController: NavController,
    openingItem: MutableState<Boolean>,
) {
    // The opening flag is reset in finally, so it is cleared when navigate throws or the coroutine
    // is cancelled.
    try {
        // Details is the default route. Only the continue-watching branches below replace it, so
        // any other path opens details.
        var destination = Routes.details(type, item.id, category)
        if (category == GridViewModel.CW_ID) {
            if (type == "movies") {
                // A blank stored extension falls back to "mp4".
                destination = Routes.player("vod", item.id, ext = item.ext.ifBlank { "mp4" })
            } else {
                // A failed lookup falls back to details; cancellation still propagates.
                val resume = try {
                    app.sessionStore.seriesResume(item.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                if (resume != null) {
                    destination = Routes.player("episode", resume.episodeId,
                                                ext = resume.ext.ifBlank { "mp4" }, series = item.id)
                }
            }
        }
        // launchSingleTop stops a repeated tap from stacking the same destination twice.
        navController.navigate(destination) { launchSingleTop = true }
    } finally {
        openingItem.value = false
    }
}
