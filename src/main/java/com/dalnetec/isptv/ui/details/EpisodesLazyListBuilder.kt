package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.navigation.NavController

/**
 * Function object used as the episodes list content; it holds the screen state as fields and
 * forwards them to buildEpisodesList on every invoke.
 */
internal class EpisodesLazyListBuilder(
    private val model: DetailsViewModel,
    private val seasonState: State<*>,
    private val accent: Long,
    private val navController: NavController,
    private val focusedState: State<*>,
    private val selectedState: State<*>,
    private val muted: Long,
    private val seriesId: String,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        buildEpisodesList(
            model, seasonState, accent, navController,
            focusedState, selectedState, muted, seriesId, scope,
        )
    }
}
