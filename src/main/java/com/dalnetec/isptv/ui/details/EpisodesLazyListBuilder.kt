/*
 * Bundles the details screen's view model, hero scale, colors, art and logo states, navigation
 * controller and series id into one LazyListScope callback. Each call forwards them unchanged,
 * along with the receiving scope, to buildEpisodesList.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

internal class EpisodesLazyListBuilder(
    private val model: DetailsViewModel,
    private val heroScale: State<Float>,
    private val base: Color,
    private val navController: NavController,
    private val seasonArt: State<String>,
    private val titleLogo: State<String>,
    private val accent: Color,
    private val seriesId: String,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        buildEpisodesList(
            model, heroScale, base, navController,
            seasonArt, titleLogo, accent, seriesId, scope,
        )
    }
}
