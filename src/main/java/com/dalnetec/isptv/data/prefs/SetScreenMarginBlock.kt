package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Out-of-range input is clamped: 12 stores 8, and -3 stores 0.
 */
fun setScreenMarginBlock(value: Int): suspend MutablePreferences.() -> Unit =
    { this[SessionStore.Keys.SCREEN_MARGIN] = value.coerceIn(0, 8) }
