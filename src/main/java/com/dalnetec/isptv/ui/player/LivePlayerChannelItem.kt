package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Lazy-list row for one channel. Tapping it jumps to that channel and closes the channel list.
 */
internal class LivePlayerChannelItem(
    private val vm: LivePlayerViewModel,
    private val current: LiveChannel?,
    private val showChannelList: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val ch = vm.channels.get(index)
        // When current is null, no row matches, so nothing is highlighted.
        val isCur = ch.id == current?.id
        // The highlight is the same yellow at alpha 0x26, about 15% (38/255).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isCur) Color(0x26F6D400) else Color.Transparent)
                .clickable {
                    // Jumps first, then hides the list, within the same click.
                    vm.jumpTo(ch)
                    showChannelList.value = false
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp, 30.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1A2130)),
                contentAlignment = Alignment.Center,
            ) {
                // A blank icon leaves only the dark 52x30 dp box, with no image load.
                if (!ch.icon.isBlank()) {
                    AsyncImage(
                        model = ch.icon,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(2.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            // The current row asks brandColor for "live" with yellow as the second argument. Other
            // rows ask for "text" with white.
            Text(
                text = ch.name,
                color = brandColor(if (isCur) "live" else "text", if (isCur) Color(0xFFF6D400) else Color.White),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
