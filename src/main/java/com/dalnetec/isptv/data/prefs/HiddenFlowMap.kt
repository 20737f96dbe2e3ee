package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Decodes a stored JSON list of hidden ids. */
class HiddenFlowMap(
    private val flow: Flow<Preferences>,
    private val store: SessionStore,
    private val key: Preferences.Key<String>,
) : Flow<List<String>> {
    /**
     * Each collect starts a fresh upstream collection, and every preferences snapshot emits one
     * list, even if unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(HiddenFlowMapCollector(collector, store, key))
    }
}
