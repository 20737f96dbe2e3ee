/*
 * Shows a modal account panel: a composable reads the stored session once, tries an Xtream login
 * to get expiry and connection counts, and shows them beside the brand logo. The loading runs
 * inside produceState, so the panel first draws with a default AccountData and recomposes when the
 * coroutine assigns the filled one. AccountLine draws each label and value pair with a fixed-width
 * label column, so the values line up. The Close button and a dismiss request both call the
 * caller's onClose, and the dialog keeps no visibility state of its own.
 */
package com.dalnetec.isptv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.deviceId
import com.dalnetec.isptv.core.deviceModel
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.asText
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.brandColor
import kotlinx.coroutines.flow.first
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Panel de "Detalles de la Cuenta": logo de la marca a la izquierda y, a la
 * derecha, los datos de la cuenta (Cuenta, Expira, Dispositivo, Conexiones,
 * Conexiones Máx, Serial y Código de Activación) obtenidos de la sesión
 * guardada y del login Xtream. Botón "Cerrar" bajo las líneas.
 */
@Composable
fun AccountDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Requires the application context to be App; any other type throws ClassCastException here.
    val app = context.applicationContext as App
    val branding = LocalBranding.current

    // With no keys, produceState starts this coroutine once each time the dialog enters
    // composition, and the lines show the default AccountData until value is assigned.
    val data by produceState(
        initialValue = AccountData()
    ) {
        // Each first() suspends until the session flow emits, so all four values are read in turn
        // before any network call.
        val user = app.sessionStore.user.first()
        val pass = app.sessionStore.pass.first()
        val serverUrl = app.sessionStore.serverUrl.first()
        val activationCode = app.sessionStore.activationCode.first()

        // Without a server or user there is nothing to log in with, so the panel fills with local
        // values and "—" for the server-derived fields, skipping the network.
        if (serverUrl.isBlank() || user.isBlank()) {
            value = AccountData(user, "—", deviceModel(), "—", "—", context.deviceId(), activationCode, true)
            return@produceState
        }

        // Any failure in building the client or logging in (or a refused login) becomes a null
        // userInfo, and the dialog still fills in. The connection fields and the expiry then show "—".
        val userInfo = runCatching { XtreamClient.api(serverUrl).login(user, pass).userInfo }.getOrNull()?.takeIf { it.isAuthenticated }
        // If login fails or is refused, this stays "—": that is not numeric, blank or "Never", so
        // it is shown as is.
        var expira = userInfo?.expDate ?: "—"
        // exp_date llega como segundos Unix.
        if (expira.toLongOrNull()?.let { it > 0L } == true) {
            val millis = expira.toLong() * 1000L
            expira = SimpleDateFormat("d/M/yyyy", Locale.getDefault()).format(Date(millis))
        } else if (expira.isBlank() || expira == "Never") {
            expira = "Nunca"
        }
        // Blank counts fall back to "—" here.
        val conexiones = userInfo?.activeCons.asText().ifBlank { "—" }
        val maxConexiones = userInfo?.maxConnections.orEmpty().ifBlank { "—" }

        // The arguments are positional, so their order must match the AccountData constructor;
        // assigning value triggers the recomposition.
        value = AccountData(
            user,
            expira,
            deviceModel(),
            conexiones,
            maxConexiones,
            context.deviceId(),
            activationCode,
            true
        )
    }

    // Turning off usePlatformDefaultWidth lets the fixed 660 dp row set the width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Row(
            modifier = Modifier
                .width(660.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black)
                .padding(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Izquierda: logo de la marca; las medidas configuradas se reducen a la mitad.
            val wlUrl = branding?.logo.orEmpty()
            // The configured sizes are halved and capped. A width of 600 becomes 300, then 275,
            // and 300 becomes 150. A missing or non-positive width falls back to 200; the height
            // works the same way with a cap of 350 and a fallback of 260.
            val logoWDp = (branding?.accountLogoW ?: 0).takeIf { it > 0 }?.let { px ->
                (px / 2).coerceAtMost(275)
            } ?: 200
            val logoHDp = (branding?.accountLogoH ?: 0).takeIf { it > 0 }?.let { px ->
                (px / 2).coerceAtMost(350)
            } ?: 260
            // The dark box keeps its fixed 210×280 dp size even with no logo, so the text column
            // stays in the same place.
            Box(
                modifier = Modifier
                    .size(210.dp, 280.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF0E1116)),
                contentAlignment = Alignment.Center
            ) {
                if (wlUrl.isNotBlank()) {
                    AsyncImage(
                        model = wlUrl,
                        contentDescription = null,
                        modifier = Modifier.size(logoWDp.dp, logoHDp.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            Spacer(Modifier.width(24.dp))
            // Derecha: título + líneas de datos.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Detalles de la Cuenta",
                    color = brandColor("text", Color.White),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(14.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    AccountLine("Cuenta:", data.user)
                    AccountLine("Expira:", data.expires)
                    AccountLine("Dispositivo:", data.device)
                    AccountLine("Conexiones:", data.connections)
                    AccountLine("Conexiones Máx:", data.maxConnections)
                    AccountLine("Serial:", data.serial)
                    // Unlike the other lines, a blank activation code hides the whole line instead
                    // of showing "—".
                    if (!data.activationCode.isBlank()) {
                        AccountLine("Código de Activación:", data.activationCode)
                    }
                }
                Spacer(Modifier.height(22.dp))
                Button(
                    onClick = onClose,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF0066FF),
                        contentColor = brandColor("text", Color.White)
                    )
                ) {
                    // The Button's content is laid out in a row, so this spacer adds 24 dp only to
                    // the left of the label.
                    Spacer(Modifier.width(24.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "Cerrar",
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountLine(label: String, value: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            color = brandColor("text", Color(0xFFCCCCCC)),
            fontSize = 14.sp,
            modifier = Modifier.width(180.dp)
        )
        Text(
            text = value.ifBlank { "—" },
            color = brandColor("text", Color.White),
            fontSize = 14.sp
        )
    }
}
