package com.dalnetec.isptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

private class CredentialsCollector(private val model: HomeViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Shown content is cleared before any reload, so nothing stays on screen when the emitted
        // value changes.
        model.clearDisplayedContent()
        if (model.session.credentials().isAuthenticated()) model.load()
    }
}
