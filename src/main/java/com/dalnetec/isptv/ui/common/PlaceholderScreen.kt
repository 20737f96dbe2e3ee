/*
 * Renders a full-screen placeholder with a title stacked over a subtitle, centered on a
 * background. Each color is looked up through brandColor by key, with a literal Color supplied
 * alongside.
 */
package com.dalnetec.isptv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Callers passing only a title get the default under-construction subtitle.
 */
@Composable
fun PlaceholderScreen(title: String, subtitle: String = "En construcción — próxima fase") {
    // The Box fills the screen so the background covers it all, and centers the Column.
    Box(Modifier.fillMaxSize().background(brandColor("background", Color(0xFF0B0E13))), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The title uses the theme's headlineMedium, while the subtitle keeps the default
            // style.
            Text(title, color = brandColor("text", Color.White), style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, color = brandColor("muted", Color(0xFF8A93A5)))
        }
    }
}
