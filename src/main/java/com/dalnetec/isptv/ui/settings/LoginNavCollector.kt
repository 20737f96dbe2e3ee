package com.dalnetec.isptv.ui.settings

import androidx.navigation.NavController
import kotlinx.coroutines.flow.FlowCollector

// ── Login navigation collector ────────────────────────────────────────────────

private class LoginNavCollector(
    private val navController: NavController,
) : FlowCollector<SettingsNav> {
    override suspend fun emit(value: SettingsNav) {
        when (value) {
            // Popping up to and including "home" removes it and everything above, so back won't
            // return there.
            SettingsNav.ToLogin -> navController.navigate("login") {
                popUpTo("home") { inclusive = true }
            }
        }
    }
}
