package com.dalnetec.isptv.ui.timegrid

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.home.HomeColors
import androidx.navigation.NavController

class TimeGridChannelItem(
    private val items: List<LiveChannel>,
    private val vm: TimeGridViewModel,
    private val colors: HomeColors,
    private val navController: NavController
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list's item count must match items.size, or this lookup throws.
        val channel = items[index]
        // Focus state lives with this item's composition and starts false when it is composed
        // again.
        var focused by remember { mutableStateOf(false) }
        // Null when the EPG has no entry for this channel. The title fallback below handles it.
        val info = vm.epg[channel.id]
        
        // Clip comes before background so the focus colour is rounded. Padding comes after
        // clickable, so the whole padded row takes clicks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused) colors.tvFocus else Color.Transparent)
                .onFocusChanged { state ->
                    focused = state.isFocused
                    // Selection follows focus, not clicks, so moving over a row updates the
                    // selected id.
                    if (state.isFocused) vm.setSelectedId(channel.id)
                }
                .clickable {
                    // Guests can still focus and select rows, but clicking does not open the
                    // player.
                    if (AuthConfig.isGuest) return@clickable
                    navController.navigate(Routes.player(channel.id))
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val textCol = if (focused) colors.tvFocusText else colors.tvText

            Box(
                modifier = Modifier.size(52.dp, 32.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A blank icon leaves the fixed-size box empty, so channel names stay aligned.
                if (channel.icon.isNotBlank()) {
                    AsyncImage(
                        model = channel.icon,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    channel.name,
                    color = textCol,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Current programme title, shown only when the EPG has one
                val title = info?.title ?: ""
                if (title.isNotBlank()) {
                    Text(
                        title,
                        color = textCol.copy(alpha = 0.65f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
