/*
 * Draws the line above a season's episode list, with the selected season number on the left and
 * the episode count on the right. Both values are read from the view model, so the line redraws
 * with whatever season and episode list it currently holds.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.ui.theme.brandColor

@Composable
fun LazyItemScope.EpisodeSeasonsHeader(vm: DetailsViewModel, accent: Color) {
    Row(
        Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 2.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the season label all the width the count leaves over, which pushes the
        // count to the end of the row.
        Text(
            "TEMPORADA ${vm.selectedSeason}",
            modifier = Modifier.weight(1f),
            color = brandColor("text", Color.White),
            fontSize = 13.sp, fontFamily = EpLatoBold, letterSpacing = 1.5.sp
        )
        // Shows the size of the episode list the view model holds now, so 8 episodes read "8 EP".
        Text(
            "${vm.episodes.size} EP",
            color = accent, fontSize = 12.sp, fontFamily = EpLatoBold, letterSpacing = 1.sp
        )
    }
}
