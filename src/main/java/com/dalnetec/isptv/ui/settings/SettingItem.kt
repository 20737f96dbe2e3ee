package com.dalnetec.isptv.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can create or read these items.
 */
private data class SettingItem(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val description: String,
)
