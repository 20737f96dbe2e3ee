/*
 * Renders one grid cell as a poster card, giving it its focus requester, an optional move-left
 * focus action and an open action bound to its item.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalnetec.isptv.data.content.CatalogItem

internal class GridItemCell(
    private val items: List<Any?>,
    private val itemFrs: List<FocusRequester>,
    private val columns: Int,
    private val contentText: Color,
    private val cellHeight: Dp,
    private val openItem: (CatalogItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry this cell is asked for must be a CatalogItem, or the cast throws.
        val item = items[index] as CatalogItem
        val fr = itemFrs.getOrNull(index)
        // Only cells outside the first column get a left action; with 4 columns, indices 0, 4 and
        // 8 get null.
        val left = if (index % columns != 0) {
            remember(itemFrs, index) { FocusPreviousItem(itemFrs, index) }
        } else {
            null
        }
        // Keying remember on openItem and item keeps one OpenItemAction across recompositions
        // until either changes.
        PosterCard(item, contentText, cellHeight, remember(openItem, item) { OpenItemAction(openItem, item) }, fr, left)
    }
}
