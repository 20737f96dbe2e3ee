/*
 * Resolves a list index to its item's key through the given lambda.
 */
package com.dalnetec.isptv.ui.details

private class EpisodeSeasonKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
