/*
 * Builds the app's Material 3 dark color scheme from panel branding keys with built-in defaults.
 * panelColor parses panel hex strings, darkScheme maps branding keys to scheme roles, and
 * CanalIspTheme applies the scheme.
 */
package com.dalnetec.isptv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

import com.dalnetec.isptv.data.panel.BrandingConfig

/**
 * Readers must handle null when no branding is provided above them.
 */
val LocalBranding: ProvidableCompositionLocal<BrandingConfig?> = compositionLocalOf { null }

// Panel colors arrive as RRGGBB or RRGGBBAA; the latter is reordered to ARGB.
fun panelColor(hex: String, fallback: Color = brandColor("text", Color.White)): Color =
    runCatching {
        val h = hex.removePrefix("#")
        // For example, "11223344" becomes "44112233", so alpha 0x44 goes first; any other length,
        // or a non-hex digit that makes toLong throw, gives the fallback.
        when (h.length) {
            6 -> Color("FF$h".toLong(16))
            8 -> Color((h.substring(6) + h.substring(0, 6)).toLong(16))
            else -> fallback
        }
    }.getOrDefault(fallback)

private fun darkScheme(): ColorScheme {
    val accent = brandColor("accent", Color(0xFF00A8E1))
    val bg = brandColor("background", Color(0xFF0B0E13))
    // The surface and surfaceVariant colors both read the card key and differ only in their
    // defaults.
    val card = brandSurface("card", Color(0xFF10141B))
    val text = brandColor("text", Color.White)
    val onBtn = brandColor("buttonText", Color.White)
    val muted = brandColor("muted", Color(0xFF8A93A5))
    val elevated = brandSurface("card", Color(0xFF161B24))
    val border = brandColor("border", Color(0xFF2A3344))
    val danger = brandColor("danger", Color(0xFFE5484D))
    // Secondary reuses the accent, and the transparent surfaceTint stops elevated surfaces from
    // being tinted.
    return darkColorScheme(
        primary = accent,
        onPrimary = onBtn,
        secondary = accent,
        onSecondary = onBtn,
        background = bg,
        onBackground = text,
        surface = card,
        onSurface = text,
        surfaceVariant = elevated,
        onSurfaceVariant = muted,
        surfaceTint = Color.Transparent,
        error = danger,
        outline = border,
    )
}

@Composable
fun CanalIspTheme(content: @Composable () -> Unit) {
    // The app is always dark; the system setting is read but not used.
    isSystemInDarkTheme()
    // The scheme is rebuilt each time this function recomposes.
    MaterialTheme(colorScheme = darkScheme(), content = content)
}
