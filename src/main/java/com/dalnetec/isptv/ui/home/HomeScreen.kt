/*
 * Builds the home screen. It creates HomeViewModel from the app's repositories and the device's
 * low-RAM flag and keeps the display awake while shown. While composed, it collects navigation
 * events into the login route and runs the EPG refresh loop. The body shows a spinner, an error
 * with retry, the mobile content or the TV layout, and HomeDialogs is drawn on top in every case.
 * The TV layout has four parts: a sidebar whose entries follow branding flags, then categories,
 * channels and a preview. Focusing a category or channel reports it to the view model, and the
 * channel list, preview URL, EPG and artwork are read back from it. Dialog visibility is plain
 * view-model state that these composables set and clear.
 */
package com.dalnetec.isptv.ui.home

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.TimeUtils
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.common.AccountDialog
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.splash.IntroPlayer
import com.dalnetec.isptv.ui.theme.PanelLogo
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inicio: en TV barra lateral, columna de categorías, lista de canales y vista previa con la
 * información del programa; en móvil [MobileHomeContent]. Los diálogos (actualizar, cerrar sesión,
 * cuenta, tutorial y fin de sesión) los maneja [HomeViewModel].
 */
@Composable
fun HomeScreen(deviceType: DeviceType, navController: NavController) {
    val context = LocalContext.current
    // The application context is cast to App to reach its repositories and session store.
    val app = context.applicationContext as App
    val vm: HomeViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The low-RAM flag is read from the system ActivityManager once, when the model is
                // first created; later compositions reuse that model.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                HomeViewModel(
                    app.homeRepository, app.brandingRepository, app.sessionStore, app.tmdbRepository,
                    app.contentRepository, am.isLowRamDevice,
                )
            }
        },
    )
    // cfg is read once per composition and passed down, so every column sees the same branding
    // values.
    val cfg = vm.cfg
    // HomeColors is derived again only when cfg changes, not on every recomposition.
    val colors = remember(cfg) { HomeColors.from(cfg) }

    // Login al cerrar sesión o al terminar la sesión.
    LaunchedEffect(vm) { vm.nav.collect(NavigateToLoginCollector(navController)) }
    // EPG de los canales visibles mientras la pantalla está compuesta.
    LaunchedEffect(vm) { refreshEpgLoop(vm) }
    // The flag is set on the hosting view, which keeps the display from sleeping while home is
    // composed.
    val view = LocalView.current
    // Keyed on the view: if the host view changes, the old one is cleared and the new one is
    // flagged.
    DisposableEffect(view) {
        view.keepScreenOn = true
        /*
         * Turns off the keep-screen-on flag once the owning disposable effect is disposed.
         * Clears the view's keep-screen-on flag when the effect is disposed.
         */
        onDispose { view.keepScreenOn = false }
    }

    Box(Modifier.fillMaxSize().background(brandSurface("background", Color(0xFF0B0F16)))) {
        // Loading is checked first and the error second, and only then the device type. Any
        // DeviceType other than MOBILE gets the TV layout.
        when {
            vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.tvHeader)
            }
            vm.errorMsg.isNotBlank() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(vm.errorMsg, color = colors.tvText, fontSize = 16.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // Retry calls reload on the same model; the screen then shows the spinner again if
                // reload sets loading.
                Button(onClick = vm::reload) { Text("Reintentar") }
            }
            deviceType == DeviceType.MOBILE -> MobileHomeContent(vm, cfg, colors, navController)
            else -> TvHomeContent(vm, cfg, colors, navController)
        }
    }
    // Drawn after the Box and outside the when, so a dialog can appear over the loading or error
    // state as well.
    HomeDialogs(vm, colors)
}

// ── TV ──────────────────────────────────────────────────────────────────────────

@Composable
private fun TvHomeContent(
    vm: HomeViewModel,
    cfg: BrandingConfig,
    colors: HomeColors,
    navController: NavController,
) {
    // Entries keep this fixed order. Guía TV, Buscar, Mi lista, Ajustes, Mi Cuenta and Actualizar
    // are always present; movies, series, sports and logout follow their branding flags, and the
    // tutorial entry follows tutorialAvailable. Example: with every flag off, six entries remain.
    val sideItems = buildList {
        add(SideItem("guide", "Guía TV", Icons.Default.LiveTv))
        if (cfg.moviesEnabled) add(SideItem("movies", "Películas", Icons.Default.Movie))
        if (cfg.seriesEnabled) add(SideItem("series", "Series", Icons.Default.Tv))
        add(SideItem("search", "Buscar", Icons.Default.Search))
        add(SideItem("mylist", "Mi lista", Icons.Default.Bookmark))
        if (cfg.sportsEnabled) add(SideItem("sports", "Deportes", Icons.Default.SportsSoccer))
        if (vm.tutorialAvailable) add(SideItem("tutorial", "Tutorial", Icons.Default.PlayCircle))
        add(SideItem("settings", "Ajustes", Icons.Default.Settings))
        add(SideItem("account", "Mi Cuenta", Icons.Default.Person))
        add(SideItem("refresh", "Actualizar", Icons.Default.Refresh))
        if (cfg.logoutEnabled) add(SideItem("logout", "Cerrar sesión", Icons.AutoMirrored.Filled.Logout))
    }
    /*
     * Zero-argument callable bound to one HomeViewModel; each invocation calls that model's
     * startUpdate.
     */
    val onRefresh: () -> Unit = vm::startUpdate
    // The ids here must match the ids added above; an id with no branch does nothing. The
    // tutorial, account and logout entries only raise view-model flags that HomeDialogs reads.
    val onSideItem: (String) -> Unit = { id ->
        when (id) {
            "guide" -> navController.navigate(Routes.TIMEGRID)
            "movies" -> navController.navigate(Routes.grid("movies"))
            "series" -> navController.navigate(Routes.grid("series"))
            "search" -> navController.navigate(Routes.SEARCH)
            "mylist" -> navController.navigate(Routes.MYLIST)
            "sports" -> navController.navigate(Routes.SPORTS)
            "tutorial" -> vm.showTutorial = true
            "settings" -> navController.navigate(Routes.SETTINGS)
            "account" -> vm.showAccount = true
            "refresh" -> onRefresh()
            "logout" -> vm.showLogoutConfirm = true
        }
    }

    // Sidebar first, then the categories, channels and preview, left to right in that order.
    Row(Modifier.fillMaxSize()) {
        // ── Barra lateral ──
        Column(
            Modifier.fillMaxHeight().width(200.dp).background(colors.sidebarBg).padding(vertical = 14.dp, horizontal = 10.dp),
        ) {
            // The menu logo is used when not blank, otherwise the main logo. A positive homeLogoH
            // is clamped to 28–80 dp, and zero or less gives 48 dp. Examples: 120 → 80 dp, 20 → 28
            // dp, 0 → 48 dp.
            PanelLogo(
                cfg.logoMenu.ifBlank { cfg.logo },
                Modifier.fillMaxWidth().height(cfg.homeLogoH.takeIf { it > 0 }?.coerceIn(28, 80)?.dp ?: 48.dp),
            )
            Spacer(Modifier.height(14.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keyed by id; every id added above is a distinct literal, which the lazy list
                // requires of its keys.
                items(sideItems, key = { it.id }) { item ->
                    SidebarEntry(item, colors) { onSideItem(item.id) }
                }
            }
        }
        // The three weights add up to 1 and share the width left after the 200 dp sidebar; for
        // example, 1000 dp left gives 240, 340 and 420 dp.
        TvCategoryColumn(vm, colors, Modifier.fillMaxHeight().weight(0.24f))
        TvChannelColumn(vm, colors, navController, Modifier.fillMaxHeight().weight(0.34f))
        TvPreviewColumn(vm, cfg, colors, Modifier.fillMaxHeight().weight(0.42f))
    }
}

@Composable
private fun SidebarEntry(item: SideItem, colors: HomeColors, onClick: () -> Unit) {
    // The highlight background and the text colour follow this flag; the icon tint does not change
    // on focus.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) colors.sidebarFocus else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Account, search and refresh draw through their own helpers; every other entry uses the
        // icon stored in its SideItem.
        when (item.id) {
            "account" -> accountIconContent(colors)
            "search" -> searchIconContent(colors)
            "refresh" -> refreshIconContent(colors)
            else -> Icon(item.icon, contentDescription = item.label, tint = colors.sidebarText)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            item.label,
            color = if (focused) colors.sidebarFocusText else colors.sidebarText,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws the same Person icon that the account SideItem carries, so only this entry's description
 * text is fixed here.
 */
@Composable
private fun accountIconContent(colors: HomeColors) {
    // Account glyph tinted with the sidebar text colour; accessibility services read its
    // description aloud.
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = "Mi Cuenta",
        tint = colors.sidebarText
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TvCategoryColumn(vm: HomeViewModel, colors: HomeColors, modifier: Modifier) {
    // A translucent black layer sets the category column apart from the screen background.
    Column(modifier.background(Color(0x66000000)).padding(top = 14.dp)) {
        Text(
            "Categorías", color = colors.tvHeader, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 14.dp, bottom = 10.dp),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Keyed by category id, so each row keeps its own focus state and requester when the
            // list changes order.
            items(vm.categories, key = { it.id }) { cat ->
                val scope = rememberCoroutineScope()
                // Each row has its own BringIntoViewRequester and scope, so scrolling follows the
                // row that just gained focus.
                val bringer = remember { BringIntoViewRequester() }
                var focused by remember { mutableStateOf(false) }
                // When a row is both focused and selected, the focus colour wins for the
                // background. The selected tint shows only without focus, while bold marks the
                // selection either way.
                val selected = cat.id == vm.selectedCatId
                Text(
                    cat.name,
                    modifier = Modifier.fillMaxWidth()
                        .bringIntoViewRequester(bringer)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            when {
                                focused -> colors.tvFocus
                                selected -> Color(0x2E00A8E1)
                                else -> Color.Transparent
                            }
                        )
                        .onFocusChanged {
                            // Focus loss only clears the highlight; the category stays selected in
                            // the view model.
                            focused = it.isFocused
                            // Focus selects the category after the view model's pause; only the
                            // category's id is passed on.
                            if (it.isFocused) {
                                // Only the category's id is passed on, not the category object.
                                vm.onCategoryFocused(cat.id)
                                // Launched in the row's own scope, so the scroll is cancelled if
                                // the row leaves composition first.
                                scope.launch { bringCategoryItemIntoView(bringer) }
                            }
                        }
                        .clickable { vm.selectCategory(cat.id) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (focused) colors.tvFocusText else colors.tvText,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun TvChannelColumn(
    vm: HomeViewModel,
    colors: HomeColors,
    navController: NavController,
    modifier: Modifier,
) {
    // Attached only to the row at index 0, so a focus request always lands on the first channel.
    val firstChannelFocus = remember { FocusRequester() }
    // The scroll state is kept here so the category effect below can reset it.
    val listState = rememberLazyListState()
    // A new category starts its list at the top.
    LaunchedEffect(vm.selectedCatId) { scrollChannelsToStart(listState) }
    // Focus goes to the first channel once the list has channels.
    val hasChannels = vm.channels.isNotEmpty()
    // Keyed on the boolean, not the list, so it runs only on first composition and when the list
    // switches between empty and non-empty. runCatching absorbs the exception requestFocus throws
    // when the first row is not yet attached.
    LaunchedEffect(hasChannels) {
        if (hasChannels) runCatching { firstChannelFocus.requestFocus() }
    }
    Column(modifier.padding(top = 14.dp)) {
        Text(
            "Canales", color = colors.tvHeader, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 14.dp, bottom = 10.dp),
        )
        // Channels come from vm.channels, which the view model fills for the selected category.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            /*
             * Draws one channel row for each lazy-list index and wires the row's focus and click navigation.
             */
            itemsIndexed(vm.channels, key = { _, ch -> ch.id }) { index, channel ->
                // Only index 0 gets the shared focus requester. A click opens the live player for this
                // channel, and the category id is read at click time.
                ChannelRow(
                    channel = channel,
                    vm = vm,
                    colors = colors,
                    onClick = { navController.navigate(Routes.player("live", channel.id, vm.selectedCatId)) },
                    focusRequester = if (index == 0) firstChannelFocus else null,
                )
            }
        }
    }
}

/** Fila de canal de TV: logo, nombre y programa actual; el foco pide su vista previa. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelRow(
    channel: LiveChannel,
    vm: HomeViewModel,
    colors: HomeColors,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
) {
    // The row's own scope; scrolls started from onChannelFocus end with the row.
    val scope = rememberCoroutineScope()
    // Held as a MutableState object, not a delegated var, so onChannelFocus can write it from
    // outside this composable.
    val focusedState = remember { mutableStateOf(false) }
    val requester = remember { BringIntoViewRequester() }
    val focused = focusedState.value
    // Empty when the channel has no EPG entry yet; the second line is then left out.
    val title = vm.epg[channel.id]?.title.orEmpty()
    Row(
        Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .bringIntoViewRequester(requester)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) colors.tvFocus else Color(0x14FFFFFF))
            /*
             * Wraps one channel row's context in a function object that the row can hand over as its
             * focus-change callback.
             */
            // Every focus change, gained or lost, goes to onChannelFocus with the same captured model,
            // channel, scope, holder and requester.
            .onFocusChanged { onChannelFocus(vm, channel, scope, focusedState, requester, it) }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 48×30 dp box keeps names aligned whatever the logo's shape; Fit keeps the logo's
        // aspect ratio inside it.
        Box(Modifier.size(width = 48.dp, height = 30.dp), contentAlignment = Alignment.Center) {
            if (channel.icon.isNotBlank()) {
                AsyncImage(channel.icon, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the width left after the logo and spacer, so long names
        // are ellipsized, not pushed out.
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = if (focused) colors.tvFocusText else colors.tvText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The programme line is shown only when the title is not blank, and is dimmed to 70%
            // alpha.
            if (title.isNotBlank()) {
                Text(
                    title,
                    color = (if (focused) colors.tvFocusText else colors.tvText).copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Focus callback for each channel row: records the focus in [focusedState]; a gained focus makes
 * the channel the focused one (its preview starts after the view model's delay) and scrolls the
 * row into view.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun onChannelFocus(
    model: HomeViewModel,
    channel: LiveChannel,
    scope: CoroutineScope,
    focusedState: MutableState<Boolean>,
    requester: BringIntoViewRequester,
    focusState: FocusState,
) {
    // Written on every change, gained or lost, so the highlight clears when focus moves away.
    focusedState.value = focusState.isFocused
    // Losing focus changes nothing in the model; the last focused channel stays previewed.
    if (!focusState.isFocused) return
    // The model is told only when the focused channel changes. Focus coming back to the current
    // channel, for example from the sidebar, makes no call.
    if (model.focusedChannel?.id != channel.id) model.onChannelFocused(channel)
    // Scrolling runs in a coroutine so the focus callback itself returns at once.
    scope.launch { bringChannelRowIntoView(requester) }
}

@Composable
private fun TvPreviewColumn(vm: HomeViewModel, cfg: BrandingConfig, colors: HomeColors, modifier: Modifier) {
    Column(modifier.padding(16.dp)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // The player box is always drawn, even before a channel is focused; MiniPlayer gets
            // the preview URL, background and offline image.
            MiniPlayer(vm.previewUrl, cfg.playerBg, Modifier.fillMaxSize(), cfg.offlineImage)
        }
        Spacer(Modifier.height(14.dp))
        // With no focused channel, the column ends after the player box and the spacer.
        val focused = vm.focusedChannel ?: return@Column
        // Channels without guide data show only their name.
        val epg = vm.epg[focused.id]
        val art = vm.art[focused.id]
        Row(verticalAlignment = Alignment.Top) {
            // The poster and its spacer appear only when artwork exists and its poster URL is not
            // blank.
            if (art != null && art.poster.isNotBlank()) {
                AsyncImage(art.poster, null, Modifier.size(width = 70.dp, height = 100.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(focused.name, color = colors.tvHeader, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Without a guide title, none of the time, description or next lines are shown.
                if (epg != null && epg.title.isNotBlank()) {
                    Text(epg.title, color = colors.tvText, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The time line needs both start and stop above zero; it shows the range, then
                    // the time remaining until stop.
                    if (epg.start > 0L && epg.stop > 0L) {
                        Text(
                            TimeUtils.range(epg.start, epg.stop) + "  ·  " + TimeUtils.remaining(epg.stop),
                            color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 13.sp,
                        )
                    }
                    if (epg.desc.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(epg.desc, color = colors.tvText.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                    // Shown only when the guide names a next programme.
                    if (epg.next.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text("A continuación: ${epg.next}", color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

// ── Diálogos ────────────────────────────────────────────────────────────────────

@Composable
private fun HomeDialogs(vm: HomeViewModel, colors: HomeColors) {
    // Shared by every dialog below, so all of them follow the same brand surface and text colours.
    val cardColor = brandSurface("card", Color(0xFF10141B))
    val textColor = brandColor("text", Color.White)
    val mutedColor = brandColor("muted", Color(0xFFB6BFCE))

    // The update dialog shows one row per catalogue; each row follows its own UpdateRow state.
    if (vm.showUpdateDialog) {
        AlertDialog(
            onDismissRequest = vm::dismissUpdateDialog,
            title = { Text("Actualizar") },
            text = {
                Column {
                    UpdateRowView("TV en vivo", "canales", vm.updLive, colors)
                    UpdateRowView("Películas", "películas", vm.updMovies, colors)
                    UpdateRowView("Series", "series", vm.updSeries, colors)
                }
            },
            confirmButton = {
                TextButton(onClick = vm::dismissUpdateDialog) {
                    // Only the label changes when the update finishes; the button dismisses the
                    // dialog either way.
                    Text(if (vm.updateFinished) "Aceptar" else "Ocultar")
                }
            },
            containerColor = cardColor,
            titleContentColor = textColor,
            textContentColor = mutedColor,
        )
    }

    // The confirmation is closed before logout runs, so the dialog is gone by the time the view
    // model acts.
    if (vm.showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { vm.showLogoutConfirm = false },
            title = { Text("Cerrar sesión") },
            text = { Text("¿Seguro que quieres cerrar sesión en este dispositivo?") },
            confirmButton = {
                TextButton(onClick = {
                    vm.showLogoutConfirm = false
                    vm.logout()
                }) { Text("Cerrar sesión") }
            },
            dismissButton = {
                TextButton(onClick = { vm.showLogoutConfirm = false }) { Text("Cancelar") }
            },
            containerColor = cardColor,
            titleContentColor = textColor,
            textContentColor = mutedColor,
        )
    }

    // The account dialog is closed only through onClose, which clears the flag.
    if (vm.showAccount) AccountDialog(onClose = { vm.showAccount = false })

    if (vm.showTutorial) {
        Dialog(
            onDismissRequest = { vm.showTutorial = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // tutorialUrl() is read on every recomposition while the dialog is open; both
            // finishing and dismissing clear the flag.
            IntroPlayer(vm.tutorialUrl(), onDone = { vm.showTutorial = false })
        }
    }

    // A non-null reason shows this dialog. Both dismiss paths call onSessionEndedDismissed.
    vm.sessionEnded?.let { reason ->
        // Back, an outside tap and Aceptar all end at the login screen.
        AlertDialog(
            /*
             * Lets a caller pass the session-ended dismissal around as a plain no-argument function value.
             */
            onDismissRequest = { vm.onSessionEndedDismissed() },
            title = { Text("Sesión finalizada") },
            text = {
                Text(
                    when (reason) {
                        // This when is used as a value, so it must stay exhaustive: a new
                        // SessionEndReason needs its own message here before the code compiles.
                        SessionEndReason.DEACTIVATED -> "Este dispositivo fue desactivado. Vuelve a iniciar sesión."
                        SessionEndReason.DEMO_EXPIRED -> "Tu tiempo de demostración ha terminado."
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = { vm.onSessionEndedDismissed() }) { Text("Aceptar") }
            },
            containerColor = cardColor,
            titleContentColor = textColor,
            textContentColor = mutedColor,
        )
    }
}

/** Una fila del diálogo de actualizar: cargando, listo con la cantidad, o error. */
@Composable
private fun UpdateRowView(label: String, unit: String, row: UpdateRow, colors: HomeColors) {
    // The label takes all free width, so the status sits at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.tvText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        when (row.state) {
            UpdateRowState.LOADING -> CircularProgressIndicator(
                color = colors.tvHeader, strokeWidth = 2.dp, modifier = Modifier.size(18.dp),
            )
            // Example: count 120 with unit "canales" shows "120 canales" in the success colour.
            UpdateRowState.DONE -> Text("${row.count} $unit", color = brandColor("success", Color(0xFF4CAF50)), fontSize = 14.sp)
            // An error row shows only the word Error, with no count.
            UpdateRowState.ERROR -> Text("Error", color = brandColor("danger", Color(0xFFE8484F)), fontSize = 14.sp)
        }
    }
}
