package com.dalnetec.isptv.ui.player

/** Una opción de audio ya lista para mostrar. */
internal data class AudioOption(val id: Int, val label: String, val selected: Boolean)
