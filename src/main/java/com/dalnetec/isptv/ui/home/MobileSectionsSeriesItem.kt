package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes

internal class MobileSectionsSeriesItem(private val colors: HomeColors, private val navController: NavController) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The item scope is unused. Skipping depends only on mask 17 reading 16 and the composer
        // allowing it.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1465031433, changed, -1, "com.dalnetec.isptv.ui.home.MobileSections.<anonymous>.<anonymous>.<anonymous> (MobileHome.kt:220)")
            }

            // Reuse the click handler while the NavController stays the same
            composer.startReplaceGroup(1852060910)
            val changedInstance = composer.changedInstance(navController)
            var onClick: Any? = composer.rememberedValue()
            // A new lambda is built only on first composition or after the NavController instance
            // changes. Otherwise the remembered one is reused.
            if (changedInstance || onClick === Composer.Empty) {
                onClick = { navController.navigate(Routes.grid("series")) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()

            // The cast holds because this group only ever stores the lambda built above.
            @Suppress("UNCHECKED_CAST")
            MobileChip(
                label = "Series",
                icon = Icons.Default.Tv,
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
