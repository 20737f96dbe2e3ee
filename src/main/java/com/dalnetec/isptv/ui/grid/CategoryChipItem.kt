/*
 * Adds one text chip per category to a lazy list, keyed by category id; lazy lists need unique
 * keys, so two categories with the same id fail. Each chip is marked selected when its id matches
 * vm.selectedCatId at composition time. The click handler is a SelectCategoryAction remembered per
 * (vm, cat), so the same instance is reused across recompositions until either value changes.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Category chips; the selected one is bold on the accent colour. A tap selects it (see [SelectCategoryAction]).
 */
internal fun LazyListScope.CategoryChipItem(items: List<HomeCategory>, vm: GridViewModel) = items(
    items,
    key = { category: HomeCategory -> category.id },
) { cat ->
    val sel = cat.id == vm.selectedCatId
    // Selected chips draw their text in the "background" brand colour against the "accent" fill
    // set below. Unselected chips use the "text" colour on a fixed dark fill.
    val textColor = if (sel) brandColor("background", Color(0xFF0B0E13)) else brandColor("text", Color.White)
    // Long names stay on one line with an ellipsis. Clip comes before background so the fill
    // follows the rounded shape. Padding comes after clickable so the whole padded chip is the
    // touch target.
    Text(
        cat.name,
        color = textColor,
        fontSize = 13.sp,
        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (sel) brandColor("accent", Color(0xFF00A8E1)) else Color(0xFF1A2130))
            .clickable(onClick = remember(vm, cat) { SelectCategoryAction(vm, cat) })
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}
