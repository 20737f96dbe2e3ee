/*
 * Groups styling values as one serializable record: mostly color strings, plus a border style name
 * and an integer opacity.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding. For example, input that omits btnColor still yields an instance whose btnColor is
 * #5BA0E6. The colors stay plain strings, and nothing in this class parses or checks them.
 */
@Serializable
data class LoginCustom(
    val borderStyle: String = "rounded",
    val bgColor: String = "#000000CC",
    val bgOpacity: Int = 80,
    val textColor: String = "#888888",
    val labelFocusColor: String = "#FFFFFF",
    val inputBgColor: String = "#222222",
    val inputTextColor: String = "#FFFFFF",
    val inputFocusColor: String = "#444444",
    val inputFocusText: String = "#FFFFFF",
    val btnColor: String = "#5BA0E6",
    val btnFocusColor: String = "#F1C40F",
    val btnTextColor: String = "#FFFFFF",
    val btnFocusText: String = "#000000",
    val codeLabelColor: String = "#888888",
    val codeColor: String = "#5BA0E6",
    val codeStatusColor: String = "#222A38",
    val codeGenColor: String = "#FFFF00",
    val regenBtnColor: String = "#000000",
    val regenFocusColor: String = "#E74C3C",
    val regenTextColor: String = "#999999",
    val regenFocusText: String = "#FFFFFF",
    val demoBtnColor: String = "#10B981",
    val demoBtnFocusColor: String = "#059669",
    val demoBtnTextColor: String = "#FFFFFF",
    val demoFocusText: String = "#000000",
    val menuFocusColor: String = "#222A38",
    val menuFocusTextColor: String = "#FFFFFF"
)
