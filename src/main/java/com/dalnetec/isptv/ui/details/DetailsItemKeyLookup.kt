/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.dalnetec.isptv.ui.details

private class DetailsItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
            override fun invoke(idx: Int) = key(items[idx])
        }
