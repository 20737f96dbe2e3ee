package com.dalnetec.isptv.ui.timegrid

class ChannelItemsKey(
        private val key: (Any?) -> Any,
        private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
