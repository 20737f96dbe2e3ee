/*
 * Renders a full-screen background that rotates through remote images chosen from the shared
 * AppPalette appearance. A LaunchedEffect keyed on the derived URL list loads each image through
 * fetchBitmap while the lifecycle is at least STARTED, and stores the latest success in a
 * remembered bitmap state. Crossfade animates between bitmaps, and a black scrim is drawn over
 * them only once a bitmap exists. A failed load keeps the previous image, and the separate
 * fallback URL is tried only while nothing has loaded yet.
 */
package com.dalnetec.isptv.ui.theme

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

@Composable
fun AppBackground() {
    val appearance = AppPalette.appearance
    val context = LocalContext.current
    // With TMDB backgrounds on, the list is backgroundUrls, or the single backgroundUrl when that
    // list is empty; otherwise it is the fallback URL, or backgroundUrl when the fallback is
    // blank. Non-https entries are dropped, duplicates are removed and at most 12 are kept, so 15
    // distinct https URLs rotate through only the first 12.
    val backgroundUrls =
        (
            if (appearance.useTmdbBackground) {
                appearance.backgroundUrls.ifEmpty { listOf(appearance.backgroundUrl) }
            } else {
                listOf(appearance.fallbackBackgroundUrl.ifBlank { appearance.backgroundUrl })
            }
        ).filter { it.startsWith("https://") }.distinct().take(12)
    val fallbackUrl =
        appearance.fallbackBackgroundUrl
            .takeIf { it.startsWith("https://") }
    var background by remember { mutableStateOf<ImageBitmap?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Any change to these keys restarts the loop from index 0, and an empty list clears the image
    // without starting a loop.
    LaunchedEffect(backgroundUrls, fallbackUrl, lifecycleOwner) {
        if (backgroundUrls.isEmpty()) {
            background = null
            return@LaunchedEffect
        }
        // repeatOnLifecycle cancels this block when the lifecycle drops below STARTED and runs it
        // again from the start on return, so no loads happen while stopped and rotation resumes at
        // the first URL.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            var index = 0
            while (true) {
                // Cancellation is rethrown so the lifecycle and the effect can stop the loop; any
                // other error counts as a failed load, the same as a null result.
                val resolved =
                    try {
                        fetchBitmap(context, backgroundUrls[index])
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                if (resolved != null) {
                    background = resolved
                } else if (background == null && fallbackUrl != null && fallbackUrl != backgroundUrls[index]) {
                    try {
                        fetchBitmap(context, fallbackUrl)?.let { background = it }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                    }
                }
                // A single image that loaded never needs rotating.
                if (backgroundUrls.size == 1 && resolved != null) {
                    awaitCancellation()
                }
                // Each image stays for 8 seconds, and the modulo wraps the index, so 3 URLs go 0,
                // 1, 2, 0. A single URL that failed is retried every 8 seconds.
                delay(8_000)
                index = (index + 1) % backgroundUrls.size
            }
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(brandColor("background", Color(0xFF0B0E13))),
        contentAlignment = Alignment.TopStart,
    ) {
        Crossfade(
            targetState = background,
            animationSpec = tween(durationMillis = 650),
            label = "app-background",
        ) { value ->
            // Draws the background bitmap cropped to fill the whole area, if one is available.
            // A null bitmap draws nothing, leaving what sits behind visible; Crop fills the area
            // without letterboxing but may trim edges.
            if (value != null) {
                Image(
                    bitmap = value,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The scrim appears only over a loaded image, and its opacity comes from the "backdrop"
        // key with 70 passed as the default.
        if (background != null) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(
                            Color.Black.copy(
                                alpha =
                                    appearance.alpha(
                                        "backdrop",
                                        70,
                                    ),
                            ),
                        ),
            )
        }
    }
}

/**
 * Loads through the app-wide Coil loader at a 1280x720 target size with hardware bitmaps
 * disallowed. A failed request, or a drawable that is not a BitmapDrawable, gives null.
 */
private suspend fun fetchBitmap(context: Context, url: String): ImageBitmap? {
    val loader = Coil.imageLoader(context)
    val drawable = loader.execute(
        ImageRequest.Builder(context)
            .data(url)
            .size(width = 1280, height = 720)
            .allowHardware(false)
            .build(),
    ).let { result -> (result as? SuccessResult)?.drawable }
    return (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
}
