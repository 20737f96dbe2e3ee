package com.dalnetec.isptv.ui.settings

private class IndexedContentType(
    private val contentType: (HideEntry) -> Any?,
    private val items: List<HideEntry>,
) : (Int) -> Any? {
    /**
     * Maps a list index to that entry's content type; i must be in range.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
