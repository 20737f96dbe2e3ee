package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel

/**
 * Turns a list index into the key of the channel there.
 */
private class ListItemKeyAt(private val key: (LiveChannel) -> Any, private val items: List<LiveChannel>) : Function1<Int, Any?> {
    /**
     * The index must lie within items, else the lookup throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
