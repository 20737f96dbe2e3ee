/*
 * Draws the 240dp header at the top of a series details list. It picks one hero image and draws it
 * twice, first as a blurred crop fill and then as a fitted copy, and both copies are scaled by
 * heroScale. A gradient that ends in base colour sits over the images, with a back button at the
 * top left and the title block at the bottom left. Every dynamic value is read from a State or
 * from vm during composition or drawing, so the header follows changes without any explicit
 * refresh.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Keeps State handles rather than plain values, so that later changes to scale, art or logo reach
 * the header when it is redrawn. itemScope is accepted only to match the lazy-list item signature.
 */
internal class EpisodesHeroItem(
    private val heroScale: State<Float>,
    private val base: Color,
    private val navController: NavController,
    private val seasonArt: State<String>,
    private val vm: DetailsViewModel,
    private val titleLogo: State<String>,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // clipToBounds keeps the scaled-up images and the blur, which spreads past its edges, from
        // painting outside the 240dp band.
        Box(Modifier.fillMaxWidth().height(240f.dp).clipToBounds()) {
            // The fallback runs from season art to backdrop to poster. For example, seasonArt ""
            // and backdrop "" select the poster. If all three are blank, neither image is drawn
            // and only the gradient appears.
            val hero = seasonArt.value.ifBlank { vm.backdrop.ifBlank { vm.poster } }
            if (hero.isNotBlank()) {
                // Blurred, cropped copy fills the frame behind the fitted image
                AsyncImage(
                    model = hero,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        // Reading the state inside the graphicsLayer block applies scale changes
                        // when the layer updates, which avoids recomposing the whole Box.
                        this.scaleX = heroScale.value
                        this.scaleY = heroScale.value
                    }.blur(30f.dp),
                    contentScale = ContentScale.Crop,
                )
                // This colour layer sits between the blurred fill and the fitted image, so the
                // blurred copy stays behind the sharp one.
                Box(Modifier.fillMaxSize().background(Color(0x730B0E13)))
                AsyncImage(
                    model = hero,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = heroScale.value
                        scaleY = heroScale.value
                    },
                    contentScale = ContentScale.Fit,
                )
            }
            // The gradient is drawn even when no image exists. Its last stop is base, so the
            // header blends into the content below it.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color(0x330B0E13), 0.45f to Color(0x880B0E13), 1f to base)))
            // The modifier order matters here. The outer padding positions the button, size plus a
            // 20dp radius on 40dp makes a circle for the clip, background and tap area, and the
            // final padding shrinks only the glyph inside that circle.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver",
                tint = brandColor("text", Color.White),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(10f.dp)
                    .size(40f.dp)
                    .clip(RoundedCornerShape(20f.dp))
                    .background(Color(0x66000000))
                    .clickable { navController.popBackStack() }
                    .padding(9f.dp),
            )
            Column(Modifier.align(Alignment.BottomStart).padding(start = 20f.dp, end = 20f.dp, bottom = 6f.dp)) {
                // A non-blank logo URL replaces the text title completely.
                if (titleLogo.value.isNotBlank()) {
                    AsyncImage(
                        model = titleLogo.value,
                        contentDescription = vm.title,
                        modifier = Modifier.heightIn(max = 70f.dp).width(230f.dp),
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.BottomStart,
                    )
                } else {
                    // Long titles wrap to at most two lines and are then ellipsized.
                    Text(vm.title, color = brandColor("text", Color.White),
                        fontFamily = EpLatoBold, fontSize = 25f.sp, lineHeight = 29f.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(8f.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7f.dp).clip(RoundedCornerShape(4f.dp)).background(accent))
                    Spacer(Modifier.width(7f.dp))
                    // Only a count of exactly 1 takes the singular word. A count of 0 or 3 takes
                    // the plural.
                    val seasonsCount = vm.seasons.size
                    Text("Serie · $seasonsCount ${if (seasonsCount == 1) "temporada" else "temporadas"}",
                        color = brandColor("muted", Color(0xFFC9D1DE)),
                        fontFamily = EpLatoBold, fontSize = 12f.sp, letterSpacing = 0.3f.sp)
                }
            }
        }
    }
}
