package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.content.CatalogItem

/**
 * One [MobilePosterCard] per item. Tap → [onOpen].
 *
 * [contentText] is the text colour passed to every card.
 */
internal fun LazyGridScope.GridItemContent(
    items: List<CatalogItem>,
    contentText: Color,
    onOpen: (CatalogItem) -> Unit,
) = items(
    items,
    key = { item: CatalogItem -> "${item.tmdbId ?: "item:${item.id}"}:${item.id}:${item.episodeId}" },
) { item ->
    MobilePosterCard(item, contentText, remember(onOpen, item) { OpenItemAction(onOpen, item) })
}
