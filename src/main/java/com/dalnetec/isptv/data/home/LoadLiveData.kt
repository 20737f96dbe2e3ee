package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.SessionCredentials
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.asText
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

// ── Load ───────────────────────────────────────────────────────────────────────

internal fun isHidden(hidden: List<String>, categoryId: String): Boolean =
    hidden.any { it == "all" || it == categoryId }

internal suspend fun HomeRepository.loadFresh(credentials: SessionCredentials, cfg: BrandingConfig): HomeData {
    val (base, user, pass) = credentials
    val api  = XtreamClient.api(base)
    val hidden = session.hiddenLive.first()

    // Categories and streams are fetched in parallel; hidden categories are left out.
    // If either request fails, coroutineScope cancels the other and rethrows, so no partial
    // catalogue is built.
    val (categories, streams) = coroutineScope { loadLiveCatalog(api, user, pass, hidden) }

    // Streams without an id or in a hidden category are skipped.
    val channels = streams.mapNotNull { stream ->
        val id = stream.streamId.asText()
        // An "all" entry hides every stream; a missing category id is compared as "", so it is
        // hidden only by "all" or an empty entry.
        if (id.isBlank() || isHidden(hidden, stream.categoryId ?: "")) null
        else LiveChannel(
            id,
            stream.name,
            stream.streamIcon ?: "",
            StreamUrls.live(base, user, pass, id, "hls"),
            stream.categoryId ?: ""
        )
    }.distinctBy { it.id }

    // Top channels by branding config; fallback to the first 10 channels
    val topChannels = cfg.homeTopChannels.mapNotNull { name ->
        val trimmed = name.trim()
        val needle = trimmed.lowercase()
        // Blank names are skipped; an exact case-insensitive match wins over the first substring
        // match.
        if (needle.isEmpty()) null
        else channels.firstOrNull { it.name.trim().lowercase() == needle }
            ?: channels.firstOrNull { it.name.lowercase().contains(needle) }
    }.distinctBy { it.id }.ifEmpty { channels.take(10) }

    // "top" is listed first so distinctBy keeps it over a server category with the same id.
    val homeCategories = (listOf(HomeCategory(HomeCategory.TOP_ID, "Destacados")) +
        categories.mapNotNull { raw ->
            if (raw.categoryId.isBlank()) null else HomeCategory(raw.categoryId, raw.categoryName)
        })
        .distinctBy { it.id }

    val configuredLiveCategory = cfg.homeLiveCategory.trim().lowercase()
    val homeInitialCategory = configuredLiveCategory
        .takeIf { it.isNotEmpty() }
        ?.let { configured ->
            homeCategories.firstOrNull {
                // Matches name or id ignoring case; a blank setting or no match falls back to
                // "top".
                it.name.trim().lowercase() == configured || it.id.lowercase() == configured
            }?.id
        }
        ?: HomeCategory.TOP_ID

    return HomeData(homeCategories, channels, topChannels, homeInitialCategory)
}
