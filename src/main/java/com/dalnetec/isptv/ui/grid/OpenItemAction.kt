/*
 * Binds one catalog item to an open callback, giving a no-argument click action.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

internal class OpenItemAction(
    private val onOpen: (CatalogItem) -> Unit,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
