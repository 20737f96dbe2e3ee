package com.dalnetec.isptv.ui.timegrid

class ChannelItemsContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to that item's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
