package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MobileSectionsTutorialItem(private val colors: HomeColors, private val model: HomeViewModel) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The item scope is unused. The chip is skipped when mask 17 reads 16 and skipping is
        // allowed.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(2043797578, changed, -1, "com.dalnetec.isptv.ui.home.MobileSections.<anonymous>.<anonymous>.<anonymous> (MobileHome.kt:227)")
            }

            // Reuse the click handler while the view model stays the same
            composer.startReplaceGroup(1852068503)
            val changedInstance = composer.changedInstance(model)
            var onClick: Any? = composer.rememberedValue()
            // Rebuild when first composed or when a different view model instance is passed, so
            // the flag is set on the current one.
            if (changedInstance || onClick === Composer.Empty) {
                // This only sets a view model flag. No navigation happens here.
                onClick = { model.showTutorial = true }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()

            @Suppress("UNCHECKED_CAST")
            MobileChip(
                label = "Tutorial",
                icon = Icons.Default.PlayCircle,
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
