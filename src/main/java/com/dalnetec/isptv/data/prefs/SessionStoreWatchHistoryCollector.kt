package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

// Decodes the stored JSON id list for the given type; any decoding failure yields an empty list.
class SessionStoreWatchHistoryCollector(
    private val downstream: FlowCollector<List<String>>,
    private val store: SessionStore,
    private val type: String
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // This cast is outside runCatching, so a non-Preferences value still throws.
        val prefs = value as Preferences
        downstream.emit(
            runCatching {
                // A missing key decodes "[]" to an empty list; malformed JSON falls back to empty.
                store.json.decodeFromString(
                    ListSerializer(String.serializer()),
                    prefs[store.cwKey(type)] ?: "[]"
                )
            }.getOrElse { emptyList() }
        )
    }
}
