/*
 * Draws one episode of a series as a tappable card in a lazy list. The left side holds a 16:9
 * thumbnail with a play badge and an optional duration; the right side holds the episode label,
 * the cleaned title and an optional plot. The episode is picked from items by idx, so idx must be
 * within items' bounds or the lookup throws. A tap first records the episode number and title in
 * SeriesNavState and only then runs PlayEpisodeAction, so anything reading lastEpisode once
 * playback starts sees this episode. Text colours come from brandColor with fixed fallbacks, while
 * the label uses the caller's accent colour.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.ui.theme.brandColor

@Composable
internal fun LazyItemScope.EpisodeItemContent(
    items: List<EpisodeUi>,
    idx: Int,
    navController: NavController,
    seriesId: String,
    accent: Color,
    vm: DetailsViewModel
) {
        val ep = items[idx]

        // Order matters here: the first padding is a margin outside the card, clip comes before
        // background and border so both follow the 16dp corners, and clickable sits before the
        // inner 10dp padding so the whole card, padding included, reacts to taps.
        val modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF11161F))
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(16.dp))
            .clickable {
                // A number such as "7" is stored as (7, title), while a non-numeric one such as
                // "7a" falls back to (0, title); this is written before playback is started.
                SeriesNavState.lastEpisode = (ep.number.toIntOrNull() ?: 0) to ep.title
                // Builds the action and invokes it at once with the navigator, this episode and
                // seriesId.
                PlayEpisodeAction(navController, ep, seriesId)()
            }
            .padding(10.dp)

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // ── Thumbnail
            Box(
                modifier = Modifier
                    .width(150.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color(0xFF1A2130)),
                contentAlignment = Alignment.TopStart
            ) {
                // With a blank image no request is made, and only the dark box background shows
                // under the overlays.
                if (ep.image.isNotBlank()) {
                    AsyncImage(
                        model = ep.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // Degradado oscuro en la parte inferior
                Box(
                    modifier = Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0.55f to Color.Transparent,
                            1.00f to Color(0x99000000)
                        )
                    )
                )
                // Círculo Play
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(38.dp)
                        .clip(RoundedCornerShape(19.dp))
                        .background(Color(0x59000000)),
                    contentAlignment = Alignment.Center
                ) {
                    // The 19dp corner radius on a 38dp box makes the badge a full circle centred
                    // on the thumbnail; the icon tint comes from the brand "text" colour, or white
                    // if none is set.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = brandColor("text", Color.White)
                    )
                }
                // Duración
                if (ep.duration.isNotBlank()) {
                    // The raw duration text is reformatted by epPrettyDuration, and the badge is
                    // pinned to the bottom-right corner, drawn above the gradient.
                    val duration = epPrettyDuration(ep.duration)
                    Text(
                        text = duration,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xB3000000))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = brandColor("text", Color.White),
                        fontSize = 10.sp,
                        fontFamily = EpLatoBold
                    )
                }
            }

            // The text column gets all the width left after the 150dp thumbnail and this 14dp gap
            // through weight(1f), and its own CenterVertically alignment overrides the Row's Top
            // alignment for that child.
            Spacer(Modifier.width(14.dp))

            // ── Info & Textos
            Column(
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Label Episodio N
                Text(
                    text = "EPISODIO ${epPad(ep.number)}",
                    color = accent,
                    fontSize = 10.sp,
                    fontFamily = EpLatoBold,
                    letterSpacing = 1.5.sp,
                    maxLines = 1
                )
                // The title is cleaned against the series title from vm and the episode number,
                // and it wraps to at most two lines before ending in an ellipsis.
                Spacer(Modifier.height(4.dp))
                // Título
                Text(
                    text = epCleanName(ep.title, vm.title, ep.number),
                    color = brandColor("text", Color.White),
                    fontSize = 15.sp,
                    fontFamily = EpLatoBold,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                if (ep.plot.isNotBlank()) {
                    // The spacer sits inside the blank check so that an episode without a plot
                    // leaves no stray gap under the title.
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = ep.plot,
                        color = brandColor("muted", Color(0xFF8A93A5)),
                        fontSize = 12.sp,
                        fontFamily = EpLatoRegular,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
}
