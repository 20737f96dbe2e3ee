/*
 * Maps an index to items[i]'s key; out-of-range indexes throw.
 */
package com.dalnetec.isptv.ui.grid

private class ListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
