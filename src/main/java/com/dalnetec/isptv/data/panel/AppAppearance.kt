package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take these defaults. A supplied colors map replaces the default
 * map whole, so keys it omits resolve through color()'s fallback.
 */
@Serializable
data class AppAppearance(
    val schemaVersion: Int = 1,
    val revision: Int = 0,
    val appName: String = "StreamHub",
    val tagline: String = "Tu entretenimiento, en un solo lugar",
    val logoUrl: String = "",
    val logoIconUrl: String = "",
    val backgroundUrl: String = "",
    val fallbackBackgroundUrl: String = "",
    val backgroundUrls: List<String> = emptyList(),
    val backgroundIntervalSeconds: Int = 8,
    val useTmdbBackground: Boolean = false,
    val logoHeight: Int = 80,
    val colors: Map<String, String> = mapOf(
        "accent" to "#066DCA",
        "background" to "#071B32",
        "card" to "#102C49",
        "panel" to "#071A32",
        "input" to "#163551",
        "focus" to "#11BED1",
        "focusText" to "#031B35",
        "buttonText" to "#FFFFFF",
        "text" to "#FFFFFF",
        "muted" to "#ADC2D7",
        "border" to "#1F4367",
    ),
    val opacity: Map<String, Int> = emptyMap(),
) {
    // Only "#RRGGBB" values are accepted; anything else falls back.
    fun color(key: String, fallback: String): String =
        colors[key]?.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) } ?: fallback

    /**
     * Returns a fraction from a 0..100 percent, using fallback when the key is absent. Values are
     * clamped first, so 82 gives 0.82, 150 gives 1.0 and -5 gives 0.0.
     */
    fun alpha(key: String, fallback: Int): Float = (opacity[key] ?: fallback).coerceIn(0, 100) / 100f

    /**
     * Builds the branding from this appearance, overriding those fields whatever base holds. The
     * home logo height is logoHeight clamped to 40..160 and then doubled, so 80 gives 160 and 200
     * gives 320. Colors use the per-call fallback only when the key is missing or not "#RRGGBB".
     * Guide keys chain through a second key, so a missing "guideChannel" uses "text" and then
     * "#FFFFFF". Opacities stay as integer percents here; "login" defaults to 82.
     */
    fun applyTo(base: BrandingConfig): BrandingConfig = base.copy(
        loginBgImages = emptyList(),
        bgStatic = backgroundUrl,
        homeLogoH = (logoHeight.coerceIn(40, 160) * 2),
        sidebarBgColor = color("panel", "#10141B"),
        sidebarBgOpacity = (opacity["panel"] ?: 100).coerceIn(0, 100),
        sidebarTextColor = color("muted", "#8A93A5"),
        tvTextColor = color("guideChannel", color("text", "#FFFFFF")),
        tvFocusColor = color("focus", "#E9EDF2"),
        tvFocusTextColor = color("guideChannelSelected", color("focusText", "#000000")),
        tvHeaderColor = color("guideTitle", color("muted", "#8A93A5")),
        sidebarFocusColor = color("focus", "#E9EDF2"),
        sidebarFocusTextColor = color("focusText", "#000000"),
        sportsFocusColor = color("focus", "#E9EDF2"),
        loginCustom = LoginCustom(
            bgColor = color("card", "#161B24"),
            bgOpacity = (opacity["login"] ?: 82).coerceIn(0, 100),
            textColor = color("muted", "#8A93A5"),
            labelFocusColor = color("text", "#FFFFFF"),
            inputBgColor = color("input", "#1B212C"),
            inputTextColor = color("text", "#FFFFFF"),
            inputFocusColor = color("focus", "#E9EDF2"),
            inputFocusText = color("focusText", "#000000"),
            btnColor = color("accent", "#00A8E1"),
            btnTextColor = color("buttonText", "#FFFFFF"),
            codeLabelColor = color("muted", "#8A93A5"),
            codeColor = color("accent", "#00A8E1"),
            codeStatusColor = color("muted", "#8A93A5"),
            codeGenColor = color("accent", "#00A8E1"),
            regenBtnColor = color("input", "#1B212C"),
            regenTextColor = color("text", "#FFFFFF"),
            demoBtnColor = color("accent", "#00A8E1"),
            demoBtnTextColor = color("buttonText", "#FFFFFF"),
        ),
        logo = logoUrl,
        logoLogin = logoUrl,
        logoMenu = logoUrl,
    )
}
