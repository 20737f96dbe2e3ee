package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnetec.isptv.core.TimeUtils
import com.dalnetec.isptv.data.home.LiveChannel
import androidx.navigation.NavController

/**
 * Draws one channel row of a lazy list. index must lie within items, since items[index] throws
 * otherwise.
 */
internal class ChannelRowItem(
    private val items: List<LiveChannel>,
    private val vm: HomeViewModel,
    private val navController: NavController,
    private val colors: HomeColors,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ch = items[index]
        // A row is focused only when a focused channel exists and its id matches, so a null
        // focusedChannel leaves every row unfocused.
        val focused = vm.focusedChannel?.id == ch.id
        val epgInfo = vm.epg[ch.id]
        // The handler is rebuilt only when focus, channel, controller or view model change, so
        // clicks act on the focus state read here.
        val onClick = remember(focused, navController, ch, vm) {
            ChannelClickHandler(focused, navController, ch, vm)
        }

        // Clip comes before background and clickable so both the fill and the touch area keep the
        // rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (focused) Color(0x2E00A8E1)
                    else Color(0x14FFFFFF)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 52x32 slot keeps names aligned across rows even when the icon is blank and
            // nothing is drawn.
            Box(
                modifier = Modifier.size(width = 52.dp, height = 32.dp),
                contentAlignment = Alignment.TopStart
            ) {
                if (ch.icon.isNotBlank()) {
                    AsyncImage(
                        model = ch.icon,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            Spacer(Modifier.width(10.dp))

            // weight(1f) gives the text column the leftover width, keeping the remaining-time
            // label at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = ch.name,
                    color = colors.tvText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Missing EPG data or a blank title hides the second line rather than leaving an
                // empty gap.
                val title = epgInfo?.title ?: ""
                if (title.isNotBlank()) {
                    Text(
                        text = title,
                        color = colors.tvText.copy(alpha = 0.65f),
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // Remaining time shows only when EPG data exists and TimeUtils.remaining returns
            // non-blank text.
            val rem = epgInfo?.let { TimeUtils.remaining(it.stop) } ?: ""
            if (rem.isNotBlank()) {
                Text(
                    text = rem,
                    color = colors.tvText.copy(alpha = 0.5f),
                    fontSize = 10.sp
                )
            }
        }
    }
}
