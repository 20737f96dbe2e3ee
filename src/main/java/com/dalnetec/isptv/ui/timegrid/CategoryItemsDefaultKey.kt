package com.dalnetec.isptv.ui.timegrid

@Suppress("NOTHING_TO_INLINE", "ObjectName")
internal object CategoryItemsDefaultKey : (Any) -> Nothing? {
    /**
     * Always yields null, whatever the item, so no item gets its own key.
     */
    override inline fun invoke(item: Any) = null
}
