/*
 * Pairs the catalogue's categories with its items in one value.
 */
package com.dalnetec.isptv.data.content

import com.dalnetec.isptv.data.home.HomeCategory

data class CatalogSnapshot(
    val categories: List<HomeCategory>,
    val items: List<CatalogItem>,
)
