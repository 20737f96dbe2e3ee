package com.dalnetec.isptv.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalnetec.isptv.ui.common.WarningScreen
import com.dalnetec.isptv.ui.theme.brandColor

/** Account states that keep the user out of the app (route `warning/{status}`). */
enum class SubscriptionStatus { EXPIRED, NO_CONNECTION, SUSPENDED, NONE }

/**
 * Aviso a pantalla completa para una cuenta que no puede entrar; el texto sale de
 * [WarningScreen]. [info], si llega, se muestra debajo.
 */
@Composable
fun SubscriptionWarningScreen(status: SubscriptionStatus, info: String? = null) {
    Box(Modifier.fillMaxSize()) {
        WarningScreen(
            when (status) {
                SubscriptionStatus.EXPIRED -> "expired"
                SubscriptionStatus.SUSPENDED -> "banned"
                SubscriptionStatus.NO_CONNECTION -> "no_connection"
                SubscriptionStatus.NONE -> ""
            },
        )
        if (!info.isNullOrBlank()) {
            Text(
                info,
                modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
                color = brandColor("muted", Color(0xFFB6BFCE)),
                textAlign = TextAlign.Center,
            )
        }
    }
}
