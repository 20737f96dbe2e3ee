package com.dalnetec.isptv.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class SearchIconContent(
    private val colors: HomeColors
) {
    @Composable
    operator fun invoke() {
        // Search glyph tinted with the sidebar text colour; accessibility services read its
        // description aloud.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Buscar",
            tint = colors.sidebarText
        )
    }
}
