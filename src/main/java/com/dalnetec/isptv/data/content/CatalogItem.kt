package com.dalnetec.isptv.data.content

/**
 * Year and rating are held as strings, not numbers. The grid keys items by [tmdbId] and
 * [episodeId] when set; the Xtream catalogue leaves both null.
 */
data class CatalogItem(
    val id: String,
    val name: String,
    val icon: String,
    val ext: String,
    val categoryId: String,
    val year: String,
    val rating: String,
    val genre: String,
    val tmdbId: String? = null,
    val episodeId: String? = null,
)
