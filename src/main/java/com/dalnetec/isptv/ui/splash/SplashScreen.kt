/*
 * Shows the app's splash flow and routes the user onward once `SplashViewModel` decides where to
 * go. The view model is built with the app's branding and auth repositories and the installed long
 * version code. A `LaunchedEffect` turns its one-shot `nav` events into navigation. The body
 * renders the intro, loading or error content according to `uiState`. An update dialog is laid
 * over it whenever `ota` is non-null. `SplashMessage` reads the branding flows and fits the logo
 * to the available space.
 */
package com.dalnetec.isptv.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.panel.AndroidConfig
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.AppPalette
import com.dalnetec.isptv.ui.theme.PanelLogo
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface

/**
 * Pantalla de bienvenida: muestra el logo del panel mientras [SplashViewModel]
 * decide el destino.
 */
@Composable
fun SplashScreen(deviceType: DeviceType, navController: NavController) {
    // The cast requires the application class to be `App`; any other class throws
    // `ClassCastException`.
    val app = LocalContext.current.applicationContext as App
    // The initializer runs only when the owner has no stored instance yet, so the repositories and
    // version code are captured once.
    val viewModel: SplashViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // `PackageInfoCompat.getLongVersionCode` merges the major and minor version codes
                // into one `Long`.
                SplashViewModel(
                    app.brandingRepository,
                    app.authRepository,
                    PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)),
                )
            }
        },
    )

    // Keying on `viewModel` restarts collection only if the instance changes, not on every
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.nav.collect { dest ->
            val route = when (dest) {
                SplashNav.ToLogin -> Routes.LOGIN
                SplashNav.ToHome -> Routes.HOME
                is SplashNav.ToWarning -> "warning/" + dest.status
            }
            // `inclusive = true` pops the splash entry itself, so Back from the destination never
            // returns here.
            navController.navigate(route) {
                popUpTo(Routes.SPLASH) { inclusive = true }
            }
        }
    }

    when (val state = viewModel.uiState) {
        is SplashUiState.Intro -> IntroPlayer(url = state.url, onDone = viewModel::onIntroDone)
        SplashUiState.Loading -> SplashMessage(app, stringResource(R.string.loading), showSpinner = true)
        is SplashUiState.Error -> SplashMessage(app, state.message, showRetry = true, onRetry = viewModel::retry)
    }

    // Actualización disponible.
    viewModel.ota?.let { ota ->
        val ctx = LocalContext.current
        // `onDismissRequest` does nothing, so tapping outside or pressing Back cannot close the
        // dialog; only the buttons act.
        AlertDialog(
            onDismissRequest = { /* se decide con los botones */ },
            title = { Text("Nueva actualización") },
            text = {
                Column {
                    Text("Versión ${ota.versionName}")
                    if (ota.changelog.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(ota.changelog)
                    }
                    if (viewModel.otaDownloading) {
                        Spacer(Modifier.height(12.dp))
                        // `otaProgress` is a percentage, so dividing by 100f gives the 0..1
                        // fraction the bar expects; 45 becomes 0.45.
                        LinearProgressIndicator(
                            progress = { viewModel.otaProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text("Descargando… ${viewModel.otaProgress}%")
                    }
                    // The error line appears only when the message has text, so an empty message
                    // hides it.
                    if (viewModel.otaError.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(viewModel.otaError, color = brandColor("danger", Color(0xFFE8484F)))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.startOtaDownload(ctx) },
                    enabled = !viewModel.otaDownloading,
                ) { Text("Actualizar") }
            },
            dismissButton = {
                if (!ota.force) {
                    // This button is offered only when the update is not forced. Like the confirm
                    // button, it is disabled while downloading, so the user cannot skip or restart
                    // mid-download.
                    TextButton(onClick = viewModel::skipOta, enabled = !viewModel.otaDownloading) {
                        Text("Más tarde")
                    }
                }
            },
            containerColor = brandSurface("card", Color(0xFF10141B)),
            titleContentColor = brandColor("text", Color.White),
            textContentColor = brandColor("muted", Color(0xFFB6BFCE)),
        )
    }
}

/**
 * Splash con marca: muestra el logo del panel ([PanelLogo]) y el nombre de la app.
 * Si la configuración Android trae imagen de splash, la usa a pantalla completa en
 * lugar del logo.
 */
@Composable
private fun SplashMessage(
    app: App,
    message: String,
    showSpinner: Boolean = false,
    showRetry: Boolean = false,
    onRetry: () -> Unit = {},
) {
    // Collecting the repository flows makes this content recompose when branding or Android config
    // arrive; both start out null.
    val branding: BrandingConfig? by app.brandingRepository.branding.collectAsState()
    val android: AndroidConfig? by app.brandingRepository.androidConfig.collectAsState()
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        val pad = 48.dp
        // Width is the available width minus 48dp, clamped to 0..320dp. A 300dp screen gives
        // 252dp; a 1080dp screen gives 320dp.
        val logoW = (maxWidth - pad).coerceIn(0.dp, 320.dp)
        // The configured height is clamped to 40..160, then capped at a quarter of the screen
        // height. A value of 200 becomes 160dp, and with maxHeight 400dp that is capped to 100dp.
        val logoH = AppPalette.appearance.logoHeight.coerceIn(40, 160).dp.coerceAtMost(maxHeight * 0.25f)
        val splashUrl = android?.splash.orEmpty()
        // A non-blank splash URL draws a cropped full-screen image behind the column, and the logo
        // and name below are skipped.
        if (splashUrl.isNotBlank()) {
            AsyncImage(
                model = splashUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            if (splashUrl.isBlank()) {
                // A missing branding config or logo passes an empty string to `PanelLogo`.
                PanelLogo(branding?.logo.orEmpty(), modifier = Modifier.size(logoW, logoH))
                Spacer(Modifier.height(20.dp))
                val appName = AppPalette.appearance.appName
                if (appName.isNotBlank()) {
                    Text(
                        appName,
                        color = brandColor("text", Color.White),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
            if (showSpinner) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(20.dp))
            }
            // The message uses the same 48dp horizontal padding that the logo width subtracts.
            Text(
                message,
                modifier = Modifier.padding(horizontal = pad),
                color = brandColor("text", Color.White),
                textAlign = TextAlign.Center,
            )
            // The retry button appears only for the error state, where `onRetry` is
            // `viewModel::retry`.
            if (showRetry) {
                Spacer(Modifier.height(24.dp))
                Button(onClick = onRetry) { Text(stringResource(R.string.splash_retry)) }
            }
        }
    }
}
