package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Persist a hidden-id collection: stages the new JSON list under [key].
 */
fun setHiddenBlock(
    key: Preferences.Key<String>,
    store: SessionStore,
    ids: List<String>,
): suspend MutablePreferences.() -> Unit {
    return {
        // Replaces the whole stored list, keeping order and duplicates, in the JSON form
        // HiddenFlowMapCollector decodes.
        this[key] = store.json.encodeToString(
            ListSerializer(String.serializer()),
            ids,
        )
    }
}
