package com.dalnetec.isptv.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialFlow8(
    private val upstream: Flow<*>
) : Flow<String> {
    /**
     * Each collect re-collects upstream, emitting the lock PIN once per value.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SessionStoreSpecialFlow8Collector(collector))
    }
}
