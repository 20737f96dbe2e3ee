package com.dalnetec.isptv.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class AccountIconContent(
    private val colors: HomeColors
) {
    @Composable
    operator fun invoke() {
        // Account glyph tinted with the sidebar text colour; accessibility services read its
        // description aloud.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "Mi Cuenta",
            tint = colors.sidebarText
        )
    }
}
