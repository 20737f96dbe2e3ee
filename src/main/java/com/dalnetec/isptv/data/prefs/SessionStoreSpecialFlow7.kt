package com.dalnetec.isptv.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a fresh upstream collection through SessionStoreSpecialFlow7Collector.
 */
class SessionStoreSpecialFlow7(
    private val upstream: Flow<*>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SessionStoreSpecialFlow7Collector(collector))
    }
}
