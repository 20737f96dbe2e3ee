package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.LiveChannel

private class ListItemContentTypeAt(
    private val contentType: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws before contentType is ever called.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
