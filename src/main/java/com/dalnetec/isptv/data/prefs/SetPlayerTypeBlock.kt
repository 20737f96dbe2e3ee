package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stored verbatim, so an empty string is kept, not removed.
 */
fun setPlayerTypeBlock(value: String): suspend MutablePreferences.() -> Unit =
    { this[SessionStore.Keys.PLAYER_TYPE] = value }
