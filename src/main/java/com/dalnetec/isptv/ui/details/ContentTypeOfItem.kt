package com.dalnetec.isptv.ui.details

/** Maps an index to the content type of the item at that index. */
internal class ContentTypeOfItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, the same list used for the keys.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
