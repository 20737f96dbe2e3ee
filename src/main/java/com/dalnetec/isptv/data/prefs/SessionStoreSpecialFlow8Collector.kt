package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the lock PIN, falling back to "0000" when none is set.
class SessionStoreSpecialFlow8Collector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value, including null, makes this cast throw.
        val prefs = value as Preferences
        downstream.emit(prefs[SessionStore.Keys.LOCK_PIN] ?: "0000")
    }
}
