package com.dalnetec.isptv.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

object `ComposableSingletons$AppBackgroundKt` {
    // Draws the background bitmap cropped to fill the whole area, if one is available.
    internal val lambda_1: @Composable (ImageBitmap?) -> Unit = { bg: ImageBitmap? ->
        if (bg != null) {
            // A null bitmap draws nothing, leaving what sits behind visible; Crop fills the area
            // without letterboxing but may trim edges.
            Image(
                bitmap = bg,
                contentDescription = null,
                modifier = Modifier.Companion.fillMaxSize(),
                contentScale = ContentScale.Companion.Crop,
            )
        }
    }
}
