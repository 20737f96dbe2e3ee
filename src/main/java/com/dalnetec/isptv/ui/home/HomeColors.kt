package com.dalnetec.isptv.ui.home

import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface
import com.dalnetec.isptv.ui.theme.panelColor

/**
 * Render-ready colors for the home page, derived from the panel's [BrandingConfig].
 * A blank config color falls back to a default hex value, and [panelColor] falls back
 * to the brand palette color when the value cannot be used.
 */
data class HomeColors(
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarFocus: Color,
    val sidebarFocusText: Color,
    val tvText: Color,
    val tvFocus: Color,
    val tvFocusText: Color,
    val tvHeader: Color,
) {
    companion object {
        fun from(cfg: BrandingConfig): HomeColors {
            // Opacity is a percentage clamped to 0..100 before scaling, so 40 gives alpha 0.4, 150
            // gives 1.0 and -5 gives 0 (fully transparent).
            val alphaF = cfg.sidebarBgOpacity.coerceIn(0, 100) / 100f
            // The alpha is applied only to sidebarBg, after the color is resolved, so it replaces
            // any alpha that color carried. Each blank field becomes a default hex matching its
            // fallback color's value.
            return HomeColors(
                sidebarBg = panelColor(cfg.sidebarBgColor.ifBlank { "#10141B" }, brandSurface("card", Color(0xFF10141B))).copy(alpha = alphaF),
                sidebarText = panelColor(cfg.sidebarTextColor.ifBlank { "#8A93A5" }, brandColor("muted", Color(0xFF8A93A5))),
                sidebarFocus = panelColor(cfg.sidebarFocusColor.ifBlank { "#E9EDF2" }, brandColor("focus", Color(0xFFE9EDF2))),
                sidebarFocusText = panelColor(cfg.sidebarFocusTextColor.ifBlank { "#000000" }, Color.Black),
                tvText = panelColor(cfg.tvTextColor.ifBlank { "#FFFFFF" }, brandColor("text", Color.White)),
                tvFocus = panelColor(cfg.tvFocusColor.ifBlank { "#E9EDF2" }, brandColor("focus", Color(0xFFE9EDF2))),
                tvFocusText = panelColor(cfg.tvFocusTextColor.ifBlank { "#000000" }, Color.Black),
                tvHeader = panelColor(cfg.tvHeaderColor.ifBlank { "#00A8E1" }, brandColor("accent", Color(0xFF00A8E1))),
            )
        }
    }
}
