package com.dalnetec.isptv.data.content

/**
 * Year and rating are held as strings, not numbers.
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
)
