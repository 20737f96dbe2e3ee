package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

/**
 * Binds one item to openItem so a card gets a click action with no parameters.
 */
private class OpenItemAction(
    private val openItem: (CatalogItem) -> Unit,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        openItem(item)
    }
}
