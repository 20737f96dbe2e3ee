package com.dalnetec.isptv.ui.player

/** One selectable track option (audio language or subtitle). */
data class VodTrackOption(val trackIndex: Int, val label: String, val selected: Boolean)
