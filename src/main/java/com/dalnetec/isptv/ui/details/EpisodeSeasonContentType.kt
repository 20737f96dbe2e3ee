/*
 * Looks up an item by index and returns its content type.
 */
package com.dalnetec.isptv.ui.details

private class EpisodeSeasonContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
