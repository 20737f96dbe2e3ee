package com.dalnetec.isptv.ui.settings

private class IndexedItemKey(
    private val key: (HideEntry) -> Any?,
    private val items: List<HideEntry>,
) : (Int) -> Any? {
    /**
     * Maps a list index to that entry's key; i must be in range.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
