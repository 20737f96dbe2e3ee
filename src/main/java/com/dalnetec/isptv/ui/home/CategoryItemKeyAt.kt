package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.HomeCategory

/**
 * Turns a list index into the key of the category there.
 */
private class CategoryItemKeyAt(private val key: (HomeCategory) -> Any, private val items: List<HomeCategory>) : Function1<Int, Any?> {
    /**
     * The index must lie within items, else the lookup throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
