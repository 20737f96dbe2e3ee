/*
 * Gets the item at an index and keys it with the given one-argument function.
 */
package com.dalnetec.isptv.ui.home

internal class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
