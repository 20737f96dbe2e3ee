package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.HomeCategory

private class CategoryItemContentTypeAt(
    private val contentType: (HomeCategory) -> Any?,
    private val items: List<HomeCategory>
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws before contentType is ever called.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
