/*
 * Keeps the active AppAppearance in Compose state, so composables that read it recompose after
 * update; the helpers below turn its colour and opacity entries into Colors.
 */
package com.dalnetec.isptv.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.panel.AppAppearance

/**
 * Holds the current app appearance as observable Compose state.
 */
object AppPalette {
    var appearance by mutableStateOf(AppAppearance())
        private set

    fun update(value: AppAppearance) {
        appearance = value
    }
}

fun brandColor(key: String, fallback: Color): Color {
    val raw = AppPalette.appearance.colors[key]
    // Only "#" plus six hex digits, such as "#1A2B3C", is used; missing, "#FFF" or "#FF112233"
    // values return fallback.
    return if (raw != null && raw.matches(Regex("^#[0-9a-fA-F]{6}$"))) panelColor(raw, fallback) else fallback
}

fun brandSurface(key: String, fallback: Color, opacityKey: String = key, defaultOpacity: Int = 100): Color =
    brandColor(key, fallback).copy(alpha = AppPalette.appearance.alpha(opacityKey, defaultOpacity))
