package com.dalnetec.isptv.ui.theme

import androidx.compose.ui.graphics.Color

fun brandColor(key: String, fallback: Color): Color {
    val raw = AppPalette.appearance.colors[key]
    // Only #RRGGBB passes; anything else, including alpha or short forms, uses fallback.
    return if (raw != null && raw.matches(Regex("^#[0-9a-fA-F]{6}$"))) panelColor(raw, fallback) else fallback
}

fun brandSurface(key: String, fallback: Color, opacityKey: String = key, defaultOpacity: Int = 100): Color =
    brandColor(key, fallback).copy(alpha = AppPalette.appearance.alpha(opacityKey, defaultOpacity))
