/*
 * Renders a horizontal strip of season chips. Tapping a chip calls selectSeason on the view model.
 * The chip equal to selectedSeason is drawn with the accent background, an accent glow, dark text
 * and the bold font. Selection lives only in the view model, so the strip redraws from vm.seasons
 * and vm.selectedSeason rather than holding any state of its own.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.ui.theme.brandSurface

@Composable
fun LazyItemScope.EpisodeSeasonsRow(vm: DetailsViewModel, accent: Color) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each season value is also its own key, so the values must be distinct, because the lazy
        // list rejects repeated keys.
        items(vm.seasons, key = { it }) { s ->
            val sel = s == vm.selectedSeason
            // The shadow comes before clip so the accent glow falls outside the rounded chip
            // instead of being clipped away. Padding comes after background and clickable, so the
            // coloured, tappable area includes the padding around the text.
            Text(
                text = "Temporada $s",
                modifier = Modifier
                    .then(if (sel) Modifier.shadow(12.dp, RoundedCornerShape(22.dp),
                        ambientColor = accent, spotColor = accent) else Modifier)
                    .clip(RoundedCornerShape(22.dp))
                    .background(if (sel) accent else brandSurface("card", Color(0xFF161B24)))
                    .clickable { vm.selectSeason(s) }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = if (sel) Color(0xFF07121A) else Color(0xFFAEB6C4),
                fontSize = 13.sp,
                fontFamily = if (sel) EpLatoBold else EpLatoRegular,
                maxLines = 1
            )
        }
    }
}
