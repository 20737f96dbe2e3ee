/*
 * Returns null as the content type for every index, whether the item is null or not.
 */
package com.dalnetec.isptv.ui.grid

private class IndexedNoContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
