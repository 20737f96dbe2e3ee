package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController

internal class MobileSectionsLiveTvItem(private val colors: HomeColors, private val navController: NavController) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The item scope is never read, so only the flags under mask 17 decide whether the chip is
        // skipped.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1180232009, changed, -1, "com.dalnetec.isptv.ui.home.MobileSections.<anonymous>.<anonymous>.<anonymous> (MobileHome.kt:207)")
            }

            // Reuse the click handler while the NavController stays the same
            composer.startReplaceGroup(1852047200)
            val changedInstance = composer.changedInstance(navController)
            var onClick: Any? = composer.rememberedValue()
            // Composer.Empty marks the first composition. A different NavController also rebuilds
            // the lambda, so it never navigates with an old controller.
            if (changedInstance || onClick === Composer.Empty) {
                onClick = { navController.navigate("timegrid") }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()

            // The cast holds because this group only ever stores the lambda built above.
            @Suppress("UNCHECKED_CAST")
            MobileChip(
                label = "Guía TV",
                icon = Icons.Default.LiveTv,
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
