/*
 * Fetches the live category and live stream lists concurrently in the caller's coroutine scope,
 * keeps only categories whose categoryId isHidden rejects against the hidden list, and returns
 * them paired with the unfiltered streams.
 */
package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.xtream.XtreamApi
import com.dalnetec.isptv.data.xtream.XtreamCategory
import com.dalnetec.isptv.data.xtream.XtreamStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadLiveCatalog(
    api: XtreamApi,
    user: String,
    pass: String,
    hidden: List<String>,
): Pair<List<XtreamCategory>, List<XtreamStream>> {
    // Both requests start before either is awaited, so they overlap.
    val categoriesDeferred = async { api.categories(user, pass, "get_live_categories") }
    val channelsDeferred = async { api.streams(user, pass, "get_live_streams") }
    val categories = categoriesDeferred.await()
        .filter { !isHidden(hidden, it.categoryId) }
    // Only categories are filtered here; loadFresh drops the channels of hidden categories.
    return categories to channelsDeferred.await()
}
