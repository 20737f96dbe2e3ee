/*
 * Adapts an index-and-item key function to an index-only lookup over items.
 */
package com.dalnetec.isptv.ui.grid

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
