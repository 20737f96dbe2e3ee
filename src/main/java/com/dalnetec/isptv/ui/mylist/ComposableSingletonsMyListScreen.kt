package com.dalnetec.isptv.ui.mylist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dalnetec.isptv.ui.theme.brandColor

/** Icono de "Quitar" de la pantalla Mi lista. */
internal val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Quitar",
        tint = brandColor("text", Color.White),
    )
}
