/*
 * Turns an item key function into an index-based key lookup over items.
 */
package com.dalnetec.isptv.ui.details

internal class KeyOfItem(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
