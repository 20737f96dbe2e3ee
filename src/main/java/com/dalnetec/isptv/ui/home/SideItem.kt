/*
 * Holds a string id, a display label and a Compose vector icon for one side item.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SideItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
