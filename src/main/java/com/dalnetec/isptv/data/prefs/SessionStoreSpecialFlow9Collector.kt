package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the player type, falling back to "internal" when none is set.
class SessionStoreSpecialFlow9Collector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value, including null, makes this cast throw.
        val prefs = value as Preferences
        downstream.emit(prefs[SessionStore.Keys.PLAYER_TYPE] ?: "internal")
    }
}
