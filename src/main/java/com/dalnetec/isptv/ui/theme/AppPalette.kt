package com.dalnetec.isptv.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalnetec.isptv.data.panel.AppAppearance

/**
 * Holds the current app appearance as observable Compose state.
 */
object AppPalette {
    /**
     * Only update() replaces this, and composables that read it recompose when it changes.
     */
    var appearance by mutableStateOf(AppAppearance())
        private set

    fun update(value: AppAppearance) {
        appearance = value
    }
}
