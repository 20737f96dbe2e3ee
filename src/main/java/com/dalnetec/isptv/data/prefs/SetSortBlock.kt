package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/** Persist a single small-string setting. */
fun setSortBlock(value: String): suspend MutablePreferences.() -> Unit =
    { this[SessionStore.Keys.SORT] = value }
