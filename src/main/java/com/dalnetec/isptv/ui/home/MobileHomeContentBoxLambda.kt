package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.dalnetec.isptv.data.panel.BrandingConfig

internal class MobileHomeContentBoxLambda(
    private val vm: HomeViewModel,
    private val cfg: BrandingConfig,
    private val navController: NavController,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Bits under mask 6 clear mean the caller gave no change info for scope, so the composer
        // is asked and 4 (changed) or 2 (same) is recorded.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The body is skipped only when the flags under mask 19 read 18 and the composer allows
        // skipping. Otherwise it recomposes.
        if ((dirty and 19) != 18 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-666243473, dirty, -1, "com.dalnetec.isptv.ui.home.MobileHomeContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MobileHome.kt:112)")
            }

            // 16:9 preview, capped by the available height
            val previewH = minOf(
                scope.maxHeight,
                scope.maxWidth * 9f / 16f,
            )

            // With maxWidth 360dp the preview is 202.5dp tall, or maxHeight if that is smaller.
            MobilePreview(
                vm = vm,
                cfg = cfg,
                navController = navController,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(previewH),
                composer,
                0,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
