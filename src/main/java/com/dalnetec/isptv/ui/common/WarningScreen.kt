/*
 * Shows a full-screen account-status notice. The status string picks a title and message pair, and
 * an optional brand logo sits above the two texts. Colours come from brandColor, with fixed
 * dark-theme fallbacks.
 */
package com.dalnetec.isptv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Full-screen notice for an account status (banned/disabled/expired/no_connection, anything
 * else gets a generic message). Customer-facing copy in Spanish, with the
 * LocalBranding logo on top when one is set.
 */
@Composable
fun WarningScreen(status: String) {
    // May be null, which is why the logo lookup below uses a safe call.
    val branding = LocalBranding.current
    // Matching is done on the lowercased status, so "EXPIRED" and "Expired" both map to the
    // expired copy; any unlisted value gets the generic pair.
    val (title, message) = when (status.lowercase()) {
        "banned" -> "Cuenta suspendida" to
            "Esta cuenta fue suspendida.\nContacta a tu vendedor para más información."
        "disabled" -> "Cuenta desactivada" to
            "Esta cuenta está desactivada.\nContacta a tu vendedor para más información."
        "expired" -> "Cuenta expirada" to
            "Tu suscripción ha expirado.\nContacta a tu vendedor para renovarla."
        "no_connection" -> "Sin conexión" to
            "No se pudo conectar con el servidor.\nRevisa tu conexión e inténtalo de nuevo."
        else -> "Aviso" to
            "No se pudo validar tu cuenta.\nContacta a tu vendedor."
    }

    // The background falls back to a near-black colour when the branding has no "background"
    // entry, and the Box centres the column on screen.
    Box(
        Modifier.fillMaxSize()
            .background(brandColor("background", Color(0xFF0B0E13))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // orEmpty folds a null branding and a null logo into one string, so the single blank
            // check also skips whitespace-only values.
            val logo = branding?.logo.orEmpty()
            if (logo.isNotBlank()) {
                // Drawn in a fixed 260×110 dp box with no content description.
                AsyncImage(
                    model = logo,
                    contentDescription = null,
                    modifier = Modifier.size(width = 260.dp, height = 110.dp),
                )
                // This spacer sits inside the check, so no 40 dp gap is left when there is no
                // logo.
                Spacer(Modifier.height(40.dp))
            }
            Text(
                text = title,
                color = brandColor("text", Color.White),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(16.dp))
            // Centre alignment matters here because each message holds a line break, so both lines
            // are centred separately.
            Text(
                text = message,
                color = brandColor("muted", Color(0xFFB6BFCE)),
                textAlign = TextAlign.Center,
            )
        }
    }
}
