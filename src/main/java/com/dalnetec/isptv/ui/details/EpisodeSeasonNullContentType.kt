package com.dalnetec.isptv.ui.details

/**
 * Returns null for every item, so no item gets its own content type.
 */
private object EpisodeSeasonNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
