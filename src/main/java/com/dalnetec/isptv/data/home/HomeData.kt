/*
 * Bundles categories, all and top live channels, and a default category id into one
 * kotlinx-serializable value.
 */
package com.dalnetec.isptv.data.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeData(
    val categories: List<HomeCategory>,
    val allChannels: List<LiveChannel>,
    val topChannels: List<LiveChannel>,
    val defaultCategoryId: String
)
