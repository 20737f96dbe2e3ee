package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Arm or clear the pending-tutorial flag.
 */
fun setPendingTutorialBlock(value: Boolean):
    suspend MutablePreferences.() -> Unit {
    // False is written explicitly, so the key stays set rather than removed.
    return { this[SessionStore.Keys.TUTORIAL_PENDING] = value }
}
