package com.dalnetec.isptv.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RefreshIconContent(
    private val colors: HomeColors
) {
    @Composable
    operator fun invoke() {
        // Refresh glyph tinted with the sidebar text colour; accessibility services read its
        // description aloud.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Actualizar",
            tint = colors.sidebarText
        )
    }
}
