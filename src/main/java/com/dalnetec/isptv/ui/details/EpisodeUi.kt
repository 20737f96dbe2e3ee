/*
 * Immutable data class of seven String fields for one episode, compared by value.
 */
package com.dalnetec.isptv.ui.details

data class EpisodeUi(
    val id: String,
    val number: String,
    val title: String,
    val plot: String,
    val image: String,
    val duration: String,
    val ext: String
)
