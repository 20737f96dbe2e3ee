/*
 * Adapts the shared item-click handling to a (CatalogItem) -> Unit. It holds the view model,
 * coroutine scope, opening flag, type, app and navigation controller, and forwards them with each
 * clicked item.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.content.CatalogItem
import kotlinx.coroutines.CoroutineScope

internal class GridItemClickHandler(
    val model: GridViewModel,
    val scope: CoroutineScope,
    val openingItem: MutableState<Boolean>,
    val type: String,
    val app: App,
    val controller: NavController,
) : (CatalogItem) -> Unit {
    override fun invoke(item: CatalogItem) {
        handleItemClick(model, scope, openingItem, type, app, controller, item)
    }
}
