package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class HiddenFlowMapCollector(
    private val collector: FlowCollector<List<String>>,
    private val store: SessionStore,
    private val key: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any read or decode failure falls back to an empty list
        val decoded = runCatching {
            // A missing key decodes as an empty JSON list, so an unset preference yields an empty
            // list.
            val raw = value[key] ?: "[]"
            store.json.decodeFromString(ListSerializer(String.serializer()), raw)
        }
            .getOrDefault(emptyList())
        // Emitting outside runCatching lets downstream exceptions propagate instead of becoming an
        // empty list.
        collector.emit(decoded)
    }
}
