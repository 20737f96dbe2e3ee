/*
 * Renders one episode row for a lazy list, drawing the episode at a given index from a fixed list.
 * Each row tracks its own focus to toggle a border. Clicking it navigates to the player route with
 * the episode id, its ext value and the series id. Only the row matching the view model's first
 * episode is tied to the screen-wide focus requester, so the screen can move focus there.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface

/**
 * Holds the episode list and the shared screen objects once, so one instance can be invoked for
 * every row index.
 */
class EpisodesItemContent(
    private val items: List<EpisodeUi>,
    private val vm: DetailsViewModel,
    private val firstEpFocus: FocusRequester,
    private val navController: NavController,
    private val seriesId: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val ep = items[index]
        // Focus state is local to this row and survives recomposition; it only decides whether the
        // border is drawn.
        var focused by remember { mutableStateOf(false) }
        // The first episode uses the screen's shared requester so it can take initial focus.
        val rowFocus = if (ep.id == vm.episodes.firstOrNull()?.id) firstEpFocus else remember { FocusRequester() }

        // Modifier order matters here: clip comes before background so the fill takes the rounded
        // corners, and the border is stacked after the background. Padding comes last, so the
        // focus and click area covers the full 105 dp row rather than just its inner content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(105.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(brandSurface("card", Color(0xFF161B24)))
                .then(
                    if (focused) Modifier.border(
                        2.dp,
                        brandColor("focus", Color(0xFFE9EDF2)),
                        RoundedCornerShape(10.dp)
                    ) else Modifier
                )
                .focusRequester(rowFocus)
                .onFocusChanged { focused = it.isFocused }
                .clickable { navController.navigate(Routes.player("episode", ep.id, ext = ep.ext, series = seriesId)) }
                .padding(11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A fixed 148 by 83 dp frame with a dark fill, which shows as a placeholder whenever
            // no image is drawn.
            Box(
                Modifier
                    .size(148.dp, 83.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1A2130)),
                contentAlignment = Alignment.TopStart
            ) {
                // A blank image string skips loading entirely, leaving only the placeholder fill.
                if (ep.image.isNotBlank()) {
                    AsyncImage(
                        model = ep.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // The weight gives this column whatever width is left after the 148 dp thumbnail and
            // the 14 dp gap.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The number and title are joined on one line, for example 3 and "Pilot" give "3.
                // Pilot", cut with an ellipsis if too long.
                Text(
                    text = "${ep.number}. ${ep.title}",
                    color = brandColor("text", Color.White),
                    fontSize = 14.sp,
                    fontFamily = EpLatoBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                // The weight lets the plot take the height between the title and the duration
                // line. This pushes the duration to the bottom, and the plot shows at most three
                // 15 sp lines.
                Text(
                    text = ep.plot,
                    color = brandColor("muted", Color(0xFF8A93A5)),
                    fontSize = 12.sp,
                    fontFamily = EpLatoRegular,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 15.sp,
                    modifier = Modifier.weight(1f)
                )
                // The duration line is left out completely when blank, so the plot can use that
                // space.
                if (ep.duration.isNotBlank()) {
                    Text(
                        text = ep.duration,
                        color = Color(0xFF5A6172),
                        fontSize = 11.sp,
                        fontFamily = EpLatoRegular
                    )
                }
            }
        }
    }
}
