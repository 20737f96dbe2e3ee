/*
 * Turns an item-based content type function into an index-based one over items.
 */
package com.dalnetec.isptv.ui.grid

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
