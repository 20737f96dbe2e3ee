/*
 * Turns the panel's branding config into one set of Compose colors for the login screen. Each
 * color field takes its hex string from the panel's loginCustom settings, or from a default hex
 * when that setting is absent, and passes it to panelColor with a fixed fallback color. Several of
 * those fallbacks come from brandColor theme keys ("text", "accent", "success").
 */
package com.dalnetec.isptv.ui.login

import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.panelColor

/**
 * Resolved colors for the login screen. Every panel-custom value falls back
 * to a default hex string and, if that cannot be used, to a fixed color.
 */
data class LoginColors(
    val rounded: Boolean,
    val bg: Color,
    val text: Color,
    val labelFocus: Color,
    val inputBg: Color,
    val inputText: Color,
    val inputFocusBg: Color,
    val inputFocusText: Color,
    val btn: Color,
    val btnText: Color,
    val codeLabel: Color,
    val code: Color,
    val codeStatus: Color,
    val codeGen: Color,
    val regenBtn: Color,
    val regenText: Color,
    val demoBtn: Color,
    val demoBtnText: Color,
) {
    companion object {
        fun from(cfg: BrandingConfig): LoginColors {
            // A null loginCustom makes every lookup below use its default hex, so a panel without
            // login settings still gets a full set.
            val l = cfg.loginCustom
            // Background carries the opacity from the panel (default 80 → 0.8).
            val bgBase = panelColor(l?.bgColor ?: "#000000", Color.Black)
            // The Int percent is clamped before scaling to a Float, e.g. 150 becomes 1.0, −5
            // becomes 0.0, and 45 becomes 0.45.
            val bgAlpha = (l?.bgOpacity ?: 80).coerceIn(0, 100) / 100f
            // copy(alpha = …) replaces any alpha from the bgColor hex with the opacity setting.
            // rounded is true when borderStyle is missing or exactly "rounded", so "Rounded" or
            // "square" yields false.
            return LoginColors(
                rounded = (l?.borderStyle ?: "rounded") == "rounded",
                bg = bgBase.copy(alpha = bgAlpha),
                text = panelColor(l?.textColor ?: "#888888", Color(0xFF888888)),
                labelFocus = panelColor(l?.labelFocusColor ?: "#FFFFFF", brandColor("text", Color.White)),
                inputBg = panelColor(l?.inputBgColor ?: "#222222", Color(0xFF222222)),
                inputText = panelColor(l?.inputTextColor ?: "#FFFFFF", brandColor("text", Color.White)),
                inputFocusBg = panelColor(l?.inputFocusColor ?: "#444444", Color(0xFF444444)),
                inputFocusText = panelColor(l?.inputFocusText ?: "#FFFFFF", brandColor("text", Color.White)),
                btn = panelColor(l?.btnColor ?: "#5BA0E6", brandColor("accent", Color(0xFF5BA0E6))),
                btnText = panelColor(l?.btnTextColor ?: "#FFFFFF", brandColor("text", Color.White)),
                codeLabel = panelColor(l?.codeLabelColor ?: "#888888", Color(0xFF888888)),
                code = panelColor(l?.codeColor ?: "#5BA0E6", brandColor("accent", Color(0xFF5BA0E6))),
                codeStatus = panelColor(l?.codeStatusColor ?: "#AAB4C4", Color(0xFFAAB4C4)),
                codeGen = panelColor(l?.codeGenColor ?: "#FFFF00", Color.Yellow),
                regenBtn = panelColor(l?.regenBtnColor ?: "#000000", Color.Black),
                regenText = panelColor(l?.regenTextColor ?: "#999999", Color(0xFF999999)),
                demoBtn = panelColor(l?.demoBtnColor ?: "#10B981", brandColor("success", Color(0xFF10B981))),
                demoBtnText = panelColor(l?.demoBtnTextColor ?: "#FFFFFF", brandColor("text", Color.White)),
            )
        }
    }
}
