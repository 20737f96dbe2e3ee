/*
 * A content-type function that ignores its item and always returns null.
 */
package com.dalnetec.isptv.ui.details

private object EpisodeSeasonNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
