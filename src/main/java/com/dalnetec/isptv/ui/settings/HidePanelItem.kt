package com.dalnetec.isptv.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Shows one hide-list row; clicking toggles that entry's hidden flag in the view model.
 */
@Composable
private fun LazyItemScope.HidePanelItem(
    items: List<HideEntry>,
    vm: SettingsViewModel,
    i: Int,
) {
    // Index i must be within items, or this throws.
    val entry = items[i]
    // Per-row focus flag that drives both the highlight background and the text colour.
    var itemFocused by remember { mutableStateOf(false) }

    // Modifier order matters: clip precedes background so the highlight is rounded, and
    // onFocusChanged precedes clickable so it sees that row's focus.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (itemFocused) brandColor("focus", Color(0xFFE9EDF2)) else Color.Transparent)
            .onFocusChanged { itemFocused = it.isFocused }
            .clickable { vm.toggleChecklistEntry(entry.id) }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checkbox
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (entry.hidden) brandColor("danger", Color(0xFFE8484F)) else Color(0x33FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark appears only for hidden entries; otherwise the box stays a
            // translucent square.
            if (entry.hidden) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = brandColor("text", Color.White),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = entry.name,
            color = when {
                // Focus is checked first, so a focused "all" row uses the focus text colour, not
                // danger.
                itemFocused  -> brandColor("focusText", Color.Black)
                // The entry with id "all" is always drawn in the danger colour when unfocused.
                entry.id == "all" -> brandColor("danger", Color(0xFFE8484F))
                else         -> brandColor("text", Color.White)
            },
            fontSize = 14.sp,
        )
    }
}
