/*
 * Click action that navigates to the player route for one episode, passing its id and ext plus the
 * owning series id.
 */
package com.dalnetec.isptv.ui.details

import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes

internal class PlayEpisodeAction(
    private val navController: NavController,
    private val ep: EpisodeUi,
    private val seriesId: String,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.player("episode", ep.id, ext = ep.ext, series = seriesId))
    }
}
