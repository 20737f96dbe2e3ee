/*
 * Gives every in-range item a null content type; other indices throw.
 */
package com.dalnetec.isptv.ui.home

internal class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
