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
     * Builds the branding from this appearance, overriding those fields whatever base holds. Logo
     * heights are logoHeight clamped to 40..160 and then doubled, so 80 gives 160 and 200 gives
     * 320, with width fixed at 512. Colors use the per-call fallback only when the key is missing
     * or not "#RRGGBB". Guide keys chain through a second key, so a missing "guideChannel" uses
     * "text" and then "#FFFFFF". Opacities stay as integer percents here; "login" defaults to 82.
     */
    fun applyTo(base: BrandingConfig): BrandingConfig = base.copy(
        showBrandText = false,
        brandText = "",
        backgroundUrls = emptyList(),
        useRemoteBackground = false,
        remoteBackgroundUrl = "",
        backgroundUrl = backgroundUrl,
        homeLogoWidth = 512,
        homeLogoHeight = (logoHeight.coerceIn(40, 160) * 2),
        loginLogoWidth = 512,
        loginLogoHeight = (logoHeight.coerceIn(40, 160) * 2),
        menuLogoWidth = 512,
        menuLogoHeight = (logoHeight.coerceIn(40, 160) * 2),
        panelColor = color("panel", "#10141B"),
        panelOpacity = (opacity["panel"] ?: 100).coerceIn(0, 100),
        mutedTextColor = color("muted", "#8A93A5"),
        guideChannelColor = color("guideChannel", color("text", "#FFFFFF")),
        guideChannelSelectedBackground = color("focus", "#E9EDF2"),
        guideChannelSelectedColor = color("guideChannelSelected", color("focusText", "#000000")),
        guideTitleColor = color("guideTitle", color("muted", "#8A93A5")),
        guideTextColor = color("text", "#FFFFFF"),
        playerLogoWidth = 512,
        playerLogoHeight = (logoHeight.coerceIn(40, 160) * 2),
        playerTextColor = color("text", "#FFFFFF"),
        playerAccentColor = color("focus", "#E9EDF2"),
        loginShowTitle = false,
        loginStyle = "custom",
        buttonFocusColor = color("focus", "#E9EDF2"),
        buttonFocusTextColor = color("focusText", "#000000"),
        cardFocusColor = color("focus", "#E9EDF2"),
        cardFocusTextColor = color("focusText", "#000000"),
        loginCustom = LoginCustom(
            cardColor = color("card", "#161B24"),
            cardOpacity = (opacity["login"] ?: 82).coerceIn(0, 100),
            subtitleColor = color("muted", "#8A93A5"),
            titleColor = color("text", "#FFFFFF"),
            inputColor = color("input", "#1B212C"),
            inputTextColor = color("text", "#FFFFFF"),
            inputFocusColor = color("focus", "#E9EDF2"),
            inputFocusTextColor = color("focusText", "#000000"),
            buttonColor = color("accent", "#00A8E1"),
            buttonFocusColor = color("focus", "#E9EDF2"),
            buttonTextColor = color("buttonText", "#FFFFFF"),
            buttonFocusTextColor = color("focusText", "#000000"),
            hintColor = color("muted", "#8A93A5"),
            linkColor = color("accent", "#00A8E1"),
            tabColor = color("muted", "#8A93A5"),
            tabSelectedColor = color("accent", "#00A8E1"),
            keyColor = color("input", "#1B212C"),
            keyFocusColor = color("focus", "#E9EDF2"),
            keyTextColor = color("text", "#FFFFFF"),
            keyFocusTextColor = color("focusText", "#000000"),
            actionKeyColor = color("accent", "#00A8E1"),
            actionKeyFocusColor = color("focus", "#E9EDF2"),
            actionKeyTextColor = color("buttonText", "#FFFFFF"),
            actionKeyFocusTextColor = color("focusText", "#000000"),
            checkboxFocusColor = color("focus", "#E9EDF2"),
            checkboxFocusTextColor = color("focusText", "#000000"),
        ),
        logoUrl = logoUrl,
        loginLogoUrl = logoUrl,
        menuLogoUrl = logoUrl,
    )
}
