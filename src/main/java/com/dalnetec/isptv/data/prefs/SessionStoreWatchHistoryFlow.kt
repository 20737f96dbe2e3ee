package com.dalnetec.isptv.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreWatchHistoryFlow(
    private val upstream: Flow<*>,
    private val store: SessionStore,
    private val type: String
) : Flow<List<String>> {
    /**
     * Each collect re-collects upstream; store and type go unchanged to every collector.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(SessionStoreWatchHistoryCollector(collector, store, type))
    }
}
