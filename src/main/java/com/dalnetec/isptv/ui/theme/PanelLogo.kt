/*
 * Shows a brand logo centred in a box, taking the image URL from the argument or from the shared
 * AppPalette appearance settings. PanelLogo works out the display name and URL, then loads the URL
 * with Coil's SubcomposeAsyncImage. BrandFallback is drawn when the URL is blank and while the
 * image loads or fails. BrandFallback shows a bundled drawable for the default name and the name
 * as bold text otherwise.
 */
package com.dalnetec.isptv.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.dalnetec.isptv.R

@Composable
fun PanelLogo(url: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    // A blank name becomes "MRW-TV", which BrandFallback then matches to show the bundled
    // drawable.
    val appName = AppPalette.appearance.appName.ifBlank { "MRW-TV" }
    val selectedUrl = url.ifBlank { AppPalette.appearance.logoUrl }
    // Compact mode prefers the icon URL even over a non-blank url argument: compact with url "a"
    // and logoIconUrl "b" loads "b".
    val effectiveUrl = if (compact && AppPalette.appearance.logoIconUrl.isNotBlank()) {
        AppPalette.appearance.logoIconUrl
    } else {
        selectedUrl
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // Blank only when the url argument, logoUrl and, in compact mode, logoIconUrl are all
        // blank, so no image load is started.
        if (effectiveUrl.isBlank()) {
            BrandFallback(appName, compact)
        } else {
            SubcomposeAsyncImage(
                model = effectiveUrl,
                contentDescription = appName,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    // Keep the identity persistent while a Panel-provided logo is fetched.
                    BrandFallback(appName, compact)
                },
                error = {
                    // Show the brand fallback when the logo cannot be loaded.
                    BrandFallback(appName, compact)
                },
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun BrandFallback(appName: String, compact: Boolean) {
    // The match ignores case, so a name such as "mrw-tv" also gets the bundled drawable.
    if (appName.equals("MRW-TV", ignoreCase = true)) {
        Image(
            painter = painterResource(if (compact) R.drawable.brand_compact else R.drawable.logologin),
            contentDescription = appName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    } else {
        // Typographic fallback only when the Panel explicitly provides another name.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The text is 10sp in compact mode and 25sp otherwise, capped at two lines with an
            // ellipsis so a long name stays inside the box.
            Text(
                appName,
                color = brandColor("text", Color.White),
                fontSize = if (compact) 10.sp else 25.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
