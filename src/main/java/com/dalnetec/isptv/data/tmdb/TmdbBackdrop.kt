package com.dalnetec.isptv.data.tmdb

/**
 * TMDB assets for a detail-screen hero:
 *  - [backdrop] the wide backdrop image
 *  - [poster]   the portrait poster
 *  - [title]    the title
 *  - [overview] the plot
 *  - [logo]     the title logo
 */
data class TmdbBackdrop(val backdrop: String, val poster: String, val title: String, val overview: String, val logo: String)
