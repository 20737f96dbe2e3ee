package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns an edit block, so nothing is written until it runs.
 */
fun setLockPinBlock(value: String): suspend MutablePreferences.() -> Unit =
    { this[SessionStore.Keys.LOCK_PIN] = value }
