/*
 * Turns a per-item content-type function into a per-index lookup over a fixed item list.
 */
package com.dalnetec.isptv.ui.details

private class DetailsItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
            override fun invoke(idx: Int) = contentType(items[idx])
        }
