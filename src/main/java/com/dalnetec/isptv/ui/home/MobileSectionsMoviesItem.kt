package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes

internal class MobileSectionsMoviesItem(private val colors: HomeColors, private val navController: NavController) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The item scope is never read. Only the flags under mask 17 and the composer's skipping
        // state decide whether the body runs.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(2085140946, changed, -1, "com.dalnetec.isptv.ui.home.MobileSections.<anonymous>.<anonymous>.<anonymous> (MobileHome.kt:213)")
            }

            // Reuse the click handler while the NavController stays the same
            composer.startReplaceGroup(1852053710)
            val changedInstance = composer.changedInstance(navController)
            var onClick: Any? = composer.rememberedValue()
            // Rebuild on first composition (Composer.Empty) or when a different NavController
            // arrives, so the click always uses the current one.
            if (changedInstance || onClick === Composer.Empty) {
                onClick = { navController.navigate(Routes.grid("movies")) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()

            // The cast holds because this replace group only ever stores the navigate lambda.
            @Suppress("UNCHECKED_CAST")
            MobileChip(
                label = "Películas",
                icon = Icons.Default.Movie,
                colors = colors,
                onClick = onClick as () -> Unit,
                composer,
                6,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
