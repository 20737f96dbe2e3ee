/*
 * Maps an index to the content type of items[i].
 */
package com.dalnetec.isptv.ui.grid

private class GridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
