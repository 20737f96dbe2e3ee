/*
 * Turns an index-and-item key function into the index-only key function a lazy list takes.
 */
package com.dalnetec.isptv.ui.home

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
