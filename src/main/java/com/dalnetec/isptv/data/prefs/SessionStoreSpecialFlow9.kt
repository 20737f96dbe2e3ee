package com.dalnetec.isptv.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialFlow9(
    private val upstream: Flow<*>
) : Flow<String> {
    /**
     * Each collect re-collects upstream, emitting the player type once per value.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SessionStoreSpecialFlow9Collector(collector))
    }
}
