/*
 * Builds the login screen. It obtains a LoginViewModel through a factory wired to the
 * application's repositories, forwards the view model's navigation events to the NavController,
 * and lays out a rotating background, the login box and an optional side cover according to the
 * device type and the branding configuration. LoginBackground chooses the image source and reports
 * the current TMDB backdrop upward through a callback. LoginScreen stores that backdrop so
 * TmdbCover and the bottom logo show the same film. LoginBox reads and writes the view model's
 * fields; RokuField renders each text field, using a native EditText on TV so D-pad keys and the
 * soft keyboard can be steered between user, password and the login button. LoginDialogs shows
 * whatever dialog the view model currently exposes.
 */
package com.dalnetec.isptv.ui.login

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceId
import com.dalnetec.isptv.core.deviceModel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.tmdb.TmdbBackdrop
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.AppPalette
import com.dalnetec.isptv.ui.theme.PanelLogo
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface
import kotlinx.coroutines.delay

/**
 * Pantalla de inicio de sesión. La lógica vive en [LoginViewModel].
 *
 *  - **TV**: recuadro posicionable (left/center/right) con portada TMDB opcional al lado.
 *    Foco con D-pad: Usuario → Contraseña → Iniciar Sesión. Campos de texto EditText nativos.
 *  - **Móvil**: recuadro centrado; campos Compose.
 */
@Composable
fun LoginScreen(
    deviceType: DeviceType,
    navController: NavController,
) {
    // The context is used twice: to reach the App instance and, inside the factory, to read the
    // device id.
    val context = LocalContext.current
    // The cast assumes the application object is App; any other application class makes this throw
    // a ClassCastException.
    val app = context.applicationContext as App
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // initializer only runs when none exists yet. That means the device id, device model and
    // repositories are captured once per view model, not on every recomposition.
    val viewModel: LoginViewModel = viewModel(
        factory = remember(app, context) {
            viewModelFactory {
                initializer {
                    LoginViewModel(
                        brandingRepository = app.brandingRepository,
                        authRepository = app.authRepository,
                        session = app.sessionStore,
                        deviceId = context.deviceId(),
                        deviceModel = deviceModel(),
                        homeRepository = app.homeRepository,
                        contentRepository = app.contentRepository,
                    )
                }
            }
        },
    )
    // Keyed on the view model, so collection starts once per instance and is cancelled when the
    // screen leaves composition; each emitted LoginNav becomes one navigate call through the
    // navigation extension below.
    LaunchedEffect(viewModel) {
        viewModel.nav.collect { it.navigation(navController) }
    }

    // cfg is read on every recomposition; the colour set below is only recomputed when a different
    // config object arrives.
    val config = viewModel.cfg
    val colors = remember(config) { LoginColors.from(config) }
    val isTv = deviceType == DeviceType.TV

    // Posición del recuadro (left/center/right): solo en TV; en móvil siempre centrado.
    val position = if (isTv) config.loginPosition else "center"

    // Portada TMDB (carátula + logo) junto al recuadro: solo TV, si está activa y el
    // recuadro no está centrado.
    val dynamic = config.dynamicBg && config.loginBgImages.isEmpty()
    // The backdrop list starts empty and the producer relaunches whenever the dynamic flag
    // changes. A fetch happens only when dynamic backgrounds are on and the panel supplies no
    // login images of its own.
    val tmdbBackdrops by produceState(initialValue = emptyList<TmdbBackdrop>(), dynamic) {
        if (dynamic) value = app.tmdbRepository.loginBackdrops()
    }
    // Written only by LoginBackground's callback; it holds the backdrop currently on screen in
    // dynamic mode and null otherwise, which hides both the cover and the bottom logo.
    var currentBackdrop by remember { mutableStateOf<TmdbBackdrop?>(null) }
    // All four conditions must hold: TV, the cover flag, a side position, and a current backdrop.
    // Because "center" is excluded, a centred box never gets a cover.
    val showCover = isTv && config.loginCoverEnabled && position != "center"
        && currentBackdrop != null

    // TV uses a fixed 260dp. On phones the width is 88 % of the screen, capped at 360dp. For
    // example, a 400dp screen gives 352dp, while a 450dp screen gives 396dp, which is clamped to
    // 360dp.
    val boxWidth = if (isTv) 260.dp else (LocalConfiguration.current.screenWidthDp * 0.88f).coerceAtMost(360f).dp

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fondo: imágenes del panel o portadas TMDB; fija la portada actual.
        LoginBackground(config, tmdbBackdrops) { currentBackdrop = it }

        // ── Capas posicionadas (left / center / right) ──────────────────────────────
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = if (isTv) 60.dp else 16.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // For "right", the weighted cover or spacer is placed before the box, pushing it to
            // the right edge. For "center", showCover is always false and the spacer is skipped,
            // so this branch adds nothing and the box's own weight centres it.
            if (position == "right" || position == "center") {
                if (showCover) currentBackdrop?.let { TmdbCover(it, Modifier.weight(1f)) }
                else if (position != "center") Spacer(Modifier.weight(1f))
            }

            // When centred, this outer box takes all the remaining width through weight and
            // centres its content. On the sides it wraps its content, and the weighted cover or
            // spacer fills the rest of the row.
            Box(modifier = if (position == "center") Modifier.weight(1f) else Modifier,
                contentAlignment = Alignment.Center) {
                // Keeps the login box centred inside the weighted area while letting its own
                // content start at the top-left.
                Box(modifier = Modifier.align(Alignment.Center), contentAlignment = Alignment.TopStart) {
                    LoginBox(viewModel, config, colors, isTv, boxWidth)
                }
            }

            // For "left", the cover or spacer comes after the box, so the box sits at the left
            // edge and the cover fills the right.
            if (position == "left") {
                if (showCover) currentBackdrop?.let { TmdbCover(it, Modifier.weight(1f)) }
                else Spacer(Modifier.weight(1f))
            }
        }

        // ── Logo TMDB (solo TV y sin portada) ───────────────────────────────────────
        val tmdbLogo = currentBackdrop?.logo
        // The standalone logo appears only when the cover is disabled, since an enabled cover
        // already shows the film logo beside the box. It also needs a non-blank logo URL from the
        // current backdrop.
        if (isTv && !config.loginCoverEnabled) {
            if (!tmdbLogo.isNullOrBlank()) {
                // The logo goes on the side away from the box: a left box puts it at bottom-end, a
                // right box at bottom-start, and a centred box at bottom-centre.
                val alignLogo = when (position) {
                    "left" -> Alignment.BottomEnd
                    "right" -> Alignment.BottomStart
                    else -> Alignment.BottomCenter
                }
                // Fixed 320×130dp slot with Fit scaling, so wide and tall logos keep their aspect
                // ratio inside it.
                AsyncImage(
                    model = tmdbLogo,
                    contentDescription = null,
                    modifier = Modifier.align(alignLogo).padding(48.dp).size(320.dp, 130.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }

    // ── Diálogos (mensaje / demo usada / cargando) ──────────────────────────────────
    LoginDialogs(viewModel)
}

/** Al home (quitando el login de la pila) o a la advertencia con el estado de la cuenta. */
private fun LoginNav.navigation(navController: NavController) {
    // ToHome pops everything up to and including the login route, so Back from home does not
    // return here. ToWarning puts the account status directly into the route path.
    when (this) {
        LoginNav.ToHome -> navController.navigate(Routes.HOME) {
            popUpTo(Routes.LOGIN) { inclusive = true }
        }
        is LoginNav.ToWarning -> navController.navigate("warning/$status")
    }
}

/**
 * Draws the full-screen background and keeps the parent's current backdrop in step with the image
 * being shown.
 */
@Composable
private fun LoginBackground(
    config: BrandingConfig,
    tmdbBackdrops: List<TmdbBackdrop>,
    onBackdropChange: (TmdbBackdrop?) -> Unit,
) {
    // Fuentes: login_bg_images si hay; si no, TMDB (si dynamic_bg) o bg_static / fondo.
    val extras = config.loginBgImages
    // Unlike the flag in LoginScreen, this one also requires the fetched list to be non-empty.
    // Until the TMDB backdrops arrive, the static fallback is used instead.
    val dynamic = config.dynamicBg && extras.isEmpty() && tmdbBackdrops.isNotEmpty()
    // Source priority: panel login images first, then TMDB backdrop URLs, then bgStatic, then
    // fondo. If both of the last two are blank, the list is empty.
    val images: List<String> = when {
        extras.isNotEmpty() -> extras
        dynamic -> tmdbBackdrops.map { it.backdrop }
        else -> listOfNotNull(config.bgStatic.takeIf { it.isNotBlank() } ?: config.fondo.takeIf { it.isNotBlank() })
    }
    // With nothing to show, the parent's backdrop is cleared so the cover and logo disappear, and
    // nothing is drawn.
    if (images.isEmpty()) { onBackdropChange(null); return }

    // Rotación cada ~9 s con fundido + zoom lento (Ken Burns).
    val index = remember(images) { mutableIntStateOf(0) }
    // Restarts whenever the image list or the dynamic flag changes. It first reports the backdrop
    // for index 0, then advances every 9 s with wrap-around; for example, with three images the
    // index goes 0→1→2→0. Backdrop indices line up with image indices because the dynamic list is
    // a direct map of tmdbBackdrops.
    LaunchedEffect(images, dynamic) {
        onBackdropChange(if (dynamic) tmdbBackdrops.getOrNull(0) else null)
        // With zero or one image there is nothing to rotate, so the loop never starts.
        if (images.size <= 1) return@LaunchedEffect
        while (true) {
            delay(9_000)
            index.intValue = (index.intValue + 1) % images.size
            // Outside dynamic mode null is reported, because panel or static images have no TMDB
            // backdrop attached.
            onBackdropChange(if (dynamic) tmdbBackdrops.getOrNull(index.intValue) else null)
        }
    }
    // Each index change crossfades the old and new image over 1.4 s. The content lambda is
    // composed separately for each index while the transition runs.
    Crossfade(
        targetState = index.intValue,
        animationSpec = tween(1400),
        label = "kenburns",
    ) { i ->
        val zoom = remember { Animatable(1f) }
        // Every newly shown index snaps its own zoom back to 1× and scales to 1.1× over 9 s,
        // matching the rotation period so the zoom ends as the next image starts.
        LaunchedEffect(i) {
            zoom.snapTo(1f)
            zoom.animateTo(1.1f, tween(9_000))
        }
        // getOrNull covers an index that an outgoing crossfade layer may still hold after the list
        // has changed; the model is then null.
        AsyncImage(
            model = images.getOrNull(i),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Scaling happens in the graphics layer, so layout size is unchanged. Crop keeps
                // the screen filled while the image grows.
                scaleX = zoom.value; scaleY = zoom.value
            },
            contentScale = ContentScale.Crop,
        )
    }
}

/** Portada TMDB: logo (o título) + carátula vertical de la misma película. */
@Composable
private fun TmdbCover(backdrop: TmdbBackdrop, modifier: Modifier = Modifier) {
    // The logo is preferred over the title; the title is only drawn when there is no logo, and
    // neither is drawn when both are blank.
    val logoUrl = backdrop.logo
    val title = backdrop.title
    Column(
        modifier = modifier.fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val poster = backdrop.poster
        // Logo o título de la película.
        if (!logoUrl.isNullOrBlank()) {
            AsyncImage(model = logoUrl, contentDescription = null,
                modifier = Modifier.size(300.dp, 90.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.height(18.dp))
        } else if (!title.isNullOrBlank()) {
            Text(title, color = brandColor("text", Color.White), fontSize = 24.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(18.dp))
        }
        // Carátula (poster vertical) grande.
        if (!poster.isNullOrBlank()) {
            val shape = RoundedCornerShape(14.dp)
            AsyncImage(model = poster, contentDescription = null,
                modifier = Modifier.size(250.dp, 375.dp).shadow(24.dp, shape).clip(shape),
                contentScale = ContentScale.Crop)
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════════
//  Recuadro del login (logo + nombre + campos + botones + código)
// ═════════════════════════════════════════════════════════════════════════════════

@Composable
private fun LoginBox(
    vm: LoginViewModel,
    config: BrandingConfig,
    colors: LoginColors,
    isTv: Boolean,
    boxWidth: Dp,
) {
    // The branding's rounded flag switches the corners between 16dp and square; the buttons below
    // use 8dp under the same rule.
    val shape = RoundedCornerShape(if (colors.rounded) 16.dp else 0.dp)
    // Each of these three flags follows one button's focus and swaps that button to the
    // input-focus colours, which makes the D-pad cursor visible on TV.
    var iniciarFocus by remember { mutableStateOf(false) }
    var generarFocus by remember { mutableStateOf(false) }
    var demoFocus by remember { mutableStateOf(false) }
    val btnShape = RoundedCornerShape(if (colors.rounded) 8.dp else 0.dp)

    // Order matters: clip, then background, then padding means the background fills the rounded
    // shape including the padding. Scroll is applied inside the padding so content scrolls within
    // the box when it is taller than the screen.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .width(boxWidth)
            .clip(shape)
            .background(colors.bg)
            .padding(horizontal = if (isTv) 20.dp else 22.dp)
            .padding(top = if (isTv) 25.dp else 20.dp,
                     bottom = if (isTv) 40.dp else 20.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Logo del panel: logo_login si existe; si no, el logo general.
        val loginLogo = config.logoLogin.takeIf { it.isNotBlank() } ?: config.logo
        // The logo width is the box width minus the horizontal padding on both sides (2×20dp on
        // TV, 2×22dp on phone). A 260dp TV box gives 220dp. It never goes below zero.
        val logoW = (boxWidth - if (isTv) 40.dp else 44.dp).coerceAtLeast(0.dp)
        // Alto del logo: logo_height de la apariencia (40–160 dp), como mucho el 25 % del
        // alto de la pantalla.
        val maxLogoHeight = (LocalConfiguration.current.screenHeightDp * 0.25f).dp
        // The configured height is first clamped to 40–160 and then to a quarter of the screen
        // height. For example, 200 becomes 160, and on a screen 540dp tall the 135dp cap gives
        // 135dp.
        val logoH = AppPalette.appearance.logoHeight.coerceIn(40, 160).dp
            .coerceAtMost(maxLogoHeight)

        val logoModifier = Modifier.width(logoW).height(logoH)
        // Sin logo se deja un hueco, salvo en MRW-TV, que siempre usa PanelLogo.
        if (loginLogo.isBlank() && AppPalette.appearance.appName != "MRW-TV") Spacer(Modifier.height(12.dp))
        else PanelLogo(loginLogo, logoModifier)

        val appName = AppPalette.appearance.appName
        Text(appName, color = brandColor("text", Color.White),
            fontSize = if (isTv) 17.sp else 23.sp, fontWeight = FontWeight.Bold)
        val tagline = AppPalette.appearance.tagline
        // The tagline is optional and only drawn when it is non-blank.
        if (!tagline.isNullOrBlank())
            Text(tagline, color = colors.text, fontSize = if (isTv) 10.sp else 12.sp, textAlign = TextAlign.Center)

        Spacer(Modifier.height(if (isTv) 8.dp else 14.dp))

        // ── MANUAL: usuario y contraseña ────────────────────────────────────────────
        if (vm.showManual) {
            // The three requesters link the user field, password field and login button for D-pad
            // navigation. They are remembered inside this branch, so they are recreated if the
            // manual section leaves and re-enters composition.
            val userFr = remember { FocusRequester() }
            val passFr = remember { FocusRequester() }
            val iniciarFr = remember { FocusRequester() }
            // remember(vm) keeps the lambda identity stable across recompositions. The user field
            // has no upward target and moves down to the password field.
            RokuField(label = "Usuario", value = vm.user, onValueChange = remember(vm) { { v: String -> vm.user = v } },
                colors = colors, shape = btnShape, isPassword = false,
                tvMode = isTv, icon = Icons.Default.Person,
                focusRequester = userFr,
                downFocus = passFr, upFocus = null)
            Spacer(Modifier.height(if (isTv) 4.dp else 12.dp))
            // The password field moves up to the user field and down to the login button through
            // iniciarFr.
            RokuField(label = "Contraseña", value = vm.pass, onValueChange = remember(vm) { { v: String -> vm.pass = v } },
                colors = colors, shape = btnShape, isPassword = true,
                tvMode = isTv, icon = Icons.Default.Lock,
                focusRequester = passFr,
                downFocus = iniciarFr, upFocus = userFr)

            Spacer(Modifier.height(if (isTv) 5.dp else 16.dp))

            val iniciarColors = ButtonDefaults.buttonColors(
                containerColor = if (iniciarFocus) colors.inputFocusBg else colors.btn,
                contentColor = if (iniciarFocus) colors.inputFocusText else colors.btnText,
            )
            // The button carries iniciarFr, which is what lets D-pad Down or the IME Done action
            // on the password field land here.
            Button(
                onClick = vm::onLoginClicked,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTv) 23.dp else 44.dp)
                    .focusRequester(iniciarFr)
                    .onFocusChanged { iniciarFocus = it.isFocused },
                shape = btnShape, colors = iniciarColors,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("Iniciar Sesión", fontSize = if (isTv) 11.sp else 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        // ── Separador "–o–" (solo si hay manual y código) ──────────────────────────
        if (vm.showManual && vm.showCode) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = colors.text.copy(alpha = 0.35f))
                Text("  o  ", color = colors.text, fontSize = 12.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = colors.text.copy(alpha = 0.35f))
            }
            Spacer(Modifier.height(16.dp))
        }

        // ── Código de activación ───────────────────────────────────────────────────
        if (vm.showCode) {
            Text("CÓDIGO DE ACTIVACIÓN", color = colors.codeLabel, fontSize = 12.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            Text(vm.codeUi.code, color = colors.code, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp)
            // The tone picks the status colour: brand success or danger colours with fixed
            // fallbacks, or the configured colours for generating and normal states.
            val statusColor = when (vm.codeUi.tone) {
                CodeTone.SUCCESS    -> brandColor("success", Color(0xFF3DD68C))
                CodeTone.ERROR      -> brandColor("danger", Color(0xFFE5484D))
                CodeTone.GENERATING -> colors.codeGen
                CodeTone.NORMAL     -> colors.codeStatus
            }
            Text(vm.codeUi.status, color = statusColor, fontSize = 13.sp)

            Spacer(Modifier.height(12.dp))

            val genColors = ButtonDefaults.buttonColors(
                containerColor = if (generarFocus) colors.inputFocusBg else colors.regenBtn,
                contentColor = if (generarFocus) colors.inputFocusText else colors.regenText,
            )
            // This button has no focus requester; D-pad reaches it through the default focus
            // search from whatever is above it.
            Button(
                onClick = remember(vm) { vm::generateCode },
                modifier = Modifier.fillMaxWidth().height(40.dp)
                    .onFocusChanged { generarFocus = it.isFocused },
                shape = btnShape, colors = genColors,
            ) { Text("Generar Código") }
        }

        // ── Botón DEMO ─────────────────────────────────────────────────────────────
        if (vm.showDemo) {
            Spacer(Modifier.height(12.dp))
            val demoColors = ButtonDefaults.buttonColors(
                containerColor = if (demoFocus) colors.inputFocusBg else colors.demoBtn,
                contentColor = if (demoFocus) colors.inputFocusText else colors.demoBtnText,
            )
            Button(
                onClick = remember(vm) { vm::onDemoClicked },
                modifier = Modifier.fillMaxWidth().height(44.dp)
                    .onFocusChanged { demoFocus = it.isFocused },
                shape = btnShape, colors = demoColors,
            ) {
                // Only the label reflects the busy state; the button stays enabled either way.
                Text(if (vm.demoButtonBusy) "Verificando..." else "DEMO GRATIS",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════════
//  Campo de texto estilo Roku (celda completa clicable, label arriba)
// ═════════════════════════════════════════════════════════════════════════════════

@Composable
private fun RokuField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    colors: LoginColors,
    shape: RoundedCornerShape,
    isPassword: Boolean = false,
    tvMode: Boolean = false,
    icon: ImageVector? = null,
    focusRequester: FocusRequester? = null,
    downFocus: FocusRequester? = null,
    upFocus: FocusRequester? = null,
) {
    // En TV: EditText nativo, en móvil: BasicTextField
    val isFocused = remember { mutableStateOf(false) }
    // Holds the native EditText created on TV so the Compose key handler can click it or find the
    // sibling field from its root view. It stays null on phones.
    val fieldRef = remember { mutableStateOf<EditText?>(null) }
    // En TV cada campo captura D-pad ↑/↓/OK en onPreviewKeyEvent (consumiéndolo) y enfoca
    // el campo vecino o downFocus/upFocus.
    val updatedOnValueChange by rememberUpdatedState(onValueChange)
    val focusManager = LocalFocusManager.current

    // The preview handler runs before the focused child sees the key. It is remembered on its
    // inputs so it is not rebuilt on every recomposition.
    Column(
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(remember(tvMode, isPassword, downFocus, upFocus) { keyHandler@{ event: KeyEvent ->
                    if (!tvMode) return@keyHandler false
                    val isDownKey = event.key == Key.DirectionDown
                    val isUpKey = event.key == Key.DirectionUp
                    // OK is recognised as the D-pad centre, Enter, or keypad Enter.
                    val isCenterKey = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                    if (isDownKey || isUpKey || isCenterKey) {
                        // Only KeyDown triggers an action, but both down and up of these keys
                        // return true below, so the matching key-up never reaches another handler.
                        if (event.type == KeyEventType.KeyDown) {
                            val et = fieldRef.value
                            if (isCenterKey) {
                                // A simulated click runs the EditText's click listener, which
                                // focuses it and opens the soft keyboard.
                                et?.performClick()
                            } else {
                                // Down from the user field targets the password tag, and Up from
                                // the password field targets the user tag. Up from user or Down
                                // from password yields null and goes straight to the requester
                                // fallback.
                                val target = if (isDownKey && !isPassword) "lifetv-password"
                                             else if (isUpKey && isPassword) "lifetv-user"
                                             else null
                                // Searching from the root view finds the sibling native field by
                                // its tag even though it lives in a separate AndroidView.
                                val next = if (target != null && et != null) et.rootView?.findViewWithTag<EditText>(target) else null

                                if (next != null) next.requestFocus()
                                else {
                                    // Native focus is cleared first so the EditText releases it
                                    // before the Compose requester takes over. If there is no
                                    // fallback requester, the key is still consumed and focus
                                    // stays put.
                                    val fallback = if (isDownKey) downFocus else upFocus
                                    if (fallback != null) {
                                        et?.clearFocus()
                                        fallback.requestFocus()
                                    }
                                }
                            }
                        }
                        true
                    } else false
                } }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            color = if (isFocused.value) colors.labelFocus else colors.text,
            fontSize = if (tvMode) 10.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = if (tvMode) 3.dp else 4.dp),
        )

        // On TV the field row is not clipped, so its background has square corners; on phones it
        // takes the button shape.
        val shapeModifier = if (tvMode) Modifier else Modifier.clip(shape)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (tvMode) 20.dp else 40.dp)
                .then(shapeModifier)
                .background(if (isFocused.value) colors.inputFocusBg else colors.inputBg)
                .padding(start = if (tvMode) 5.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The optional icon uses the same focus-dependent tint as the text, with a gap that is
            // narrower on TV.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = if (isFocused.value) colors.inputFocusText
                    else colors.inputText,
                )
                Spacer(Modifier.width(if (tvMode) 3.dp else 8.dp))
            }

            // Campo de texto
            Box(modifier = Modifier.weight(1f).padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
                val fieldModifier = Modifier.fillMaxWidth()
                // TV uses a native EditText so the soft keyboard only opens on explicit OK or
                // click. Phones use a Compose BasicTextField.
                if (tvMode) {
                    // EditText nativo: controla el comportamiento del IME/teclado
                    AndroidView(
                        modifier = if (focusRequester != null) fieldModifier.focusRequester(focusRequester)
                                   else fieldModifier,
                        factory = { ctx ->
                            var imeShown = false
                            object : EditText(ctx) {
                                // BACK cierra el IME: se marca como oculto.
                                override fun onKeyPreIme(keyCode: Int, event: android.view.KeyEvent?): Boolean {
                                    // BACK before the IME consumes it means the keyboard is being
                                    // closed, so the flag is reset; the event still passes on to
                                    // the default handling.
                                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) imeShown = false
                                    return super.onKeyPreIme(keyCode, event)
                                }
                            }.apply {
                                // Focusing the field with the D-pad does not pop the keyboard;
                                // only showKeyboard opens it.
                                showSoftInputOnFocus = false
                                background = null
                                setPadding(0, 0, 0, 0)
                                isSingleLine = true
                                gravity = Gravity.CENTER_VERTICAL
                                textSize = if (tvMode) 11f else 15f
                                setTextColor(colors.inputText.toArgb())
                                setHintTextColor(colors.text.toArgb())
                                // The password variation masks input; the user field disables
                                // suggestions.
                                inputType = if (isPassword) {
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                } else {
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                }
                                // User shows Next and password shows Done on the keyboard; both
                                // are handled the same way by the listener below.
                                imeOptions = if (isPassword) EditorInfo.IME_ACTION_DONE
                                             else EditorInfo.IME_ACTION_NEXT

                                // Manejador de la acción NEXT/DONE del IME (ok del teclado)
                                setOnEditorActionListener { v, actionId, _ ->
                                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                                        actionId == EditorInfo.IME_ACTION_DONE) {
                                        // Ocultar el IME y marcarlo como oculto
                                        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE)
                                            as InputMethodManager
                                        // The keyboard is hidden before focus moves, so it does
                                        // not stay open over the next control.
                                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                                        imeShown = false

                                        // From the user field, focus jumps to the password field
                                        // found by tag. From the password field (or when the
                                        // lookup fails), it goes to downFocus, and failing that to
                                        // the next Compose focus target downward.
                                        val nextField = if (!isPassword)
                                            v.rootView.findViewWithTag<EditText>("lifetv-password")
                                        else null

                                        if (nextField != null) {
                                            // Ir al campo de contraseña
                                            nextField.requestFocus()
                                        } else if (downFocus != null) {
                                            // Salir hacia abajo (p. ej. botón Iniciar Sesión)
                                            v.clearFocus()
                                            downFocus.requestFocus()
                                        } else {
                                            // Fallback: siguiente en el árbol Compose
                                            focusManager.moveFocus(FocusDirection.Down)
                                        }
                                        // Next and Done are consumed; any other action falls back
                                        // to the EditText's default behaviour.
                                        true
                                    } else false
                                }

                                // Seeds the view with the current value and puts the caret at the
                                // end, once at creation.
                                setText(value)
                                setSelection(text.length)

                                // Every edit is pushed up through afterTextChanged, so the view
                                // model's value follows the native text character by character.
                                addTextChangedListener(object : TextWatcher {
                                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                                    override fun afterTextChanged(s: Editable?) {
                                        // A null Editable is reported as an empty string.
                                        updatedOnValueChange(s?.toString().orEmpty())
                                    }
                                })
                                // The native focus state drives the label, background, icon and
                                // text colours of this Compose field.
                                setOnFocusChangeListener { _, hasFocus ->
                                    isFocused.value = hasFocus
                                }
                                isFocusableInTouchMode = true

                                // Focus is requested first and the keyboard call is posted, so it
                                // runs after focus has been applied to the view.
                                val showKeyboard: (View) -> Unit = { v ->
                                    v.requestFocus()
                                    v.post {
                                        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE)
                                            as InputMethodManager
                                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
                                        imeShown = true
                                    }
                                }

                                // A touch, or the simulated click from the Compose handler, opens
                                // the keyboard.
                                setOnClickListener { v -> showKeyboard(v) }

                                // OK (centro / Enter) abre el teclado; ↑/↓ mueven el foco
                                // entre campos o hacia fuera.
                                setOnKeyListener { v, keyCode, event ->
                                    when {
                                        // OK opens the keyboard on key-down, and both down and up
                                        // are consumed so the EditText does not process them
                                        // itself.
                                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                        keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                                        keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                            if (event.action == android.view.KeyEvent.ACTION_DOWN) showKeyboard(v)
                                            true // consumir: no lo mande al EditText internamente
                                        }
                                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                                            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                                val nextField = if (!isPassword)
                                                    v.rootView.findViewWithTag<EditText>("lifetv-password")
                                                else null
                                                // The comparison with v stops a field from
                                                // refocusing itself if the tag lookup returns the
                                                // same view.
                                                if (nextField != null && nextField != v) {
                                                    nextField.requestFocus()
                                                } else if (downFocus != null) {
                                                    // Any exception from the requester is swallowed, so
                                                    // the key is still consumed and the app keeps
                                                    // running if the target cannot take focus.
                                                    runCatching { downFocus.requestFocus() }
                                                } else {
                                                    focusManager.moveFocus(FocusDirection.Down)
                                                }
                                            }
                                            true
                                        }
                                        // Mirror of the Down case: from the password field go to
                                        // the user field, otherwise to upFocus, otherwise to the
                                        // next Compose focus target upward.
                                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                                            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                                val prevField = if (isPassword)
                                                    v.rootView.findViewWithTag<EditText>("lifetv-user")
                                                else null
                                                if (prevField != null && prevField != v) {
                                                    prevField.requestFocus()
                                                } else if (upFocus != null) {
                                                    runCatching { upFocus.requestFocus() }
                                                } else {
                                                    focusManager.moveFocus(FocusDirection.Up)
                                                }
                                            }
                                            true
                                        }
                                        else -> false // el resto se procesa normalmente
                                    }
                                }
                                // The tag is what both tag lookups above and the Compose key
                                // handler search for. It must stay in sync with those string
                                // constants.
                                tag = if (isPassword) "lifetv-password" else "lifetv-user"
                                // Published so the Compose preview key handler can reach this
                                // view.
                                fieldRef.value = this
                            }
                        },
                        update = { et ->
                            if (et.text.toString() != value) {
                                et.setText(value)
                                et.setSelection(et.text.length)
                            }
                            et.setTextColor(
                                if (isFocused.value) colors.inputFocusText.toArgb()
                                else colors.inputText.toArgb()
                            )
                        }
                    )
                } else {
                    // The phone path is a controlled field: it shows value and reports every edit
                    // through onValueChange.
                    val textStyle = TextStyle(
                        color = if (isFocused.value) colors.inputFocusText else colors.inputText,
                        fontSize = 15.sp,
                    )
                    // The password keyboard type and visual transformation mask input. Focus
                    // changes drive the same colour state as on TV.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = fieldModifier.onFocusChanged { isFocused.value = it.isFocused },
                        textStyle = textStyle,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text
                        ),
                        singleLine = true,
                        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                        cursorBrush = SolidColor(colors.inputFocusText),
                    )
                }
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════════
//  Diálogos
// ═════════════════════════════════════════════════════════════════════════════════

@Composable
private fun LoginDialogs(vm: LoginViewModel) {
    // Exactly one dialog, or none, is shown, chosen by the view model's current dialog value.
    when (val d = vm.dialog) {
        null -> Unit
        is LoginDialog.Busy -> {
            // The busy dialog ignores dismiss requests, so Back and outside taps leave it open
            // until the view model changes its state.
            Dialog(onDismissRequest = {}) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(brandSurface("card", Color(0xFF10141B)))
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Cargando...")
                }
            }
        }
        is LoginDialog.Message -> {
            // Back, an outside tap and the accept button all route to dismissDialog.
            AlertDialog(
                onDismissRequest = vm::dismissDialog,
                confirmButton = {
                    TextButton(onClick = vm::dismissDialog) {
                        Text("Aceptar")
                    }
                },
                title = { Text(d.title) },
                text = { Text(d.message) },
                containerColor = brandSurface("card", Color(0xFF10141B)),
                titleContentColor = brandColor("text", Color.White),
                textContentColor = brandColor("muted", Color(0xFFB6BFCE)),
            )
        }
        is LoginDialog.DemoUsed -> {
            // No cerrable: se queda esperando la activación del código.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text("Demo ya utilizada") },
                text = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The demo-used dialog has no buttons and ignores dismissal; it shows the
                        // code in large accent text with a waiting indicator until the view model
                        // changes state.
                        Text(d.code, color = brandColor("accent", Color(0xFF5BA0E6)),
                            fontSize = 34.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(d.message, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            Text("Esperando activación...", fontSize = 13.sp)
                        }
                    }
                },
                containerColor = brandSurface("card", Color(0xFF10141B)),
                titleContentColor = brandColor("text", Color.White),
                textContentColor = brandColor("muted", Color(0xFFB6BFCE)),
            )
        }
    }
}
