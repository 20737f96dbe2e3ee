package com.dalnetec.isptv.ui.settings

/**
 * Sealed, so a when over it is exhaustive; adding a destination forces every such when to handle
 * it.
 */
sealed interface SettingsNav {
    /** Torna al login. */
    data object ToLogin : SettingsNav
}
