package com.dalnetec.isptv.data.tmdb

/**
 * List/grid art for an item: a **thumb**, the **backdrop** and the portrait **poster**.
 */
data class TmdbArt(val thumb: String, val backdrop: String, val poster: String)
