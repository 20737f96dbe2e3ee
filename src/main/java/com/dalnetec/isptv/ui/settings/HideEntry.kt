package com.dalnetec.isptv.ui.settings

/** Item hideable, con il suo stato di visibilità. */
data class HideEntry(val id: String, val name: String, val hidden: Boolean)
