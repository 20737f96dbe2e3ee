/*
 * Builds the Compose home screen for phones and tablets: a top bar with the panel logo and action
 * buttons, a channel preview, a row of section chips, and a category-filtered channel list.
 * MobileHomeContent picks the layout from the screen class and the space below the bar, side by
 * side on wide landscape tablets and stacked otherwise. Every part reads one HomeViewModel
 * (focusedChannel, selectedCatId, categories, channels, epg, previewUrl) and writes back through
 * selectCategory, onChannelFocused, startUpdate and the showLogoutConfirm and showTutorial flags.
 * Tapping a channel row first focuses it; tapping the focused row or the preview opens the live
 * player with the selected category id.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.core.TimeUtils
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.PanelLogo
import com.dalnetec.isptv.ui.theme.brandColor

/** UI móvil; en tablets horizontales muestra vista previa y canales lado a lado */
@Composable
fun MobileHomeContent(
    vm: HomeViewModel,
    cfg: BrandingConfig,
    colors: HomeColors,
    navController: NavController,
) {
    // smallestScreenWidthDp does not change on rotation, so a phone held in landscape still gets
    // isTablet false and always the stacked layout.
    val configuration = LocalConfiguration.current
    val isTablet = configuration.smallestScreenWidthDp >= 600
    Column(Modifier.fillMaxSize()) {
        // Counts the icon buttons drawn in the bar (search, settings, refresh, logout) so that
        // 48dp can be reserved for each; it drops to three under the same logoutEnabled check that
        // hides the logout button.
        var buttonsCount = 4
        if (!cfg.logoutEnabled) { buttonsCount-- }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Worked example: 360dp wide with four buttons leaves 360 - 20 - 192 = 148dp for the
            // logo; with three buttons it leaves 196dp; on a 420dp screen with three buttons it
            // gives 256dp, which is capped at 200dp. The 20dp matches the row's 10dp horizontal
            // padding on each side.
            val total = this.maxWidth
            // Ancho disponible para el logo tras descontar los botones de acción
            val availableForLogo = (total - 20.dp - 48.dp * buttonsCount).coerceIn(0.dp, 200.dp)
            // A homeLogoH of zero or less counts as unset, so the height falls back to 40.
            val rawLogoH = cfg.homeLogoH.takeIf { it > 0 }
            // A set value is halved, then clamped to 28..56: 80 gives 40, 30 gives 15 raised to
            // 28, 200 gives 100 cut to 56. The result is then capped by the logo width budget, so
            // with a 0dp budget the logo has no height.
            val logoHeight = (rawLogoH?.let { (it / 2).coerceIn(28, 56) } ?: 40)
                .dp.coerceAtMost(availableForLogo)
            Row(
                Modifier.fillMaxWidth().background(colors.sidebarBg).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The position is matched case-insensitively. "center" and "right" both add a
                // weighted spacer before the logo; it shares the leftover width equally with the
                // spacer after the logo. Any other value leaves the logo at the start.
                val lp = cfg.logoMenuPosition.lowercase()
                if (lp == "center" || lp == "right")  { Spacer(Modifier.weight(1f)) }
                // The menu logo is used only when the main logo string is blank.
                PanelLogo(
                    cfg.logo.ifBlank { cfg.logoMenu },
                    Modifier.width(availableForLogo).height(logoHeight),
                )
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { navController.navigate(Routes.SEARCH) }) {
                    searchIconContent(colors) }
                IconButton(onClick = { navController.navigate(Routes.SETTINGS) }) {
                    settingsIconContent(colors) }
                IconButton(onClick = vm::startUpdate) {
                    refreshIconContent(colors) }
                // This only raises the confirmation flag on the view model; the dialog and the
                // logout are handled elsewhere.
                if (cfg.logoutEnabled)
                    IconButton(onClick = { vm.showLogoutConfirm = true }) { logoutIcon() }
            }
        }
        // weight(1f) gives this box all the height under the top bar, and its constraints feed the
        // landscape test below.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Example: a 1280x752dp content area on a tablet gets the split layout; the same
            // tablet in portrait, 800x1232dp, fails maxWidth > maxHeight and stacks.
            if (isTablet && maxWidth >= 600.dp && maxWidth > maxHeight) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier
                            .weight(0.48f)
                            .fillMaxHeight(),
                    ) {
                        // The weighted box takes the left column's height left over after the
                        // chips, and mobileTopBanner fits the 16:9 preview into it.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        ) { mobileTopBanner(model = vm, cfg = cfg, nav = navController) }
                        MobileSections(vm, cfg, colors, navController)
                    }
                    // With the preview column at 0.48 the catalog gets the remaining 0.52 of the
                    // row width.
                    MobileChannelCatalog(
                        model = vm,
                        colors = colors,
                        nav = navController,
                        modifier = Modifier
                            .weight(0.52f)
                            .fillMaxHeight(),
                    )
                }
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // A 16:9 preview of the full width: 360dp wide gives a 202.5dp tall preview.
                    MobilePreview(
                        model = vm,
                        cfg = cfg,
                        nav = navController,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f),
                    )
                    MobileSections(vm, cfg, colors, navController)
                    // weight(1f) hands the catalog the leftover height, which gives its inner
                    // LazyColumn a bounded height.
                    MobileChannelCatalog(
                        model = vm,
                        colors = colors,
                        nav = navController,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Shows MiniPlayer for model.previewUrl with branding background and offline image, and over it
 * the focused channel's name and current EPG title. A tap opens the live player for the focused
 * channel; with no channel focused the tap does nothing.
 */
@Composable
internal fun MobilePreview(
    model: HomeViewModel,
    cfg: BrandingConfig,
    nav: NavController,
    modifier: Modifier,
) {
    Box(
        modifier = modifier.clickable {
            model.focusedChannel?.let { nav.navigate(Routes.player("live", it.id, model.selectedCatId)) }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        MiniPlayer(
            model.previewUrl,
            cfg.playerBg,
            Modifier.fillMaxSize(),
            cfg.offlineImage,
        )
        val focused = model.focusedChannel
        if (focused != null) {
            // The EPG map is keyed by channel id. A missing entry or a blank title leaves only the
            // name line in the overlay.
            val epg = model.epg[focused.id]
            // The overlay is pinned to the bottom edge on a translucent black strip so the text
            // stays readable over the video.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    focused.name,
                    color         = brandColor("text", Color.White),
                    fontSize      = 14.sp,
                    fontWeight    = FontWeight.Bold,
                    maxLines      = 1,
                    overflow      = TextOverflow.Ellipsis,
                )
                val title = epg?.title ?: ""
                if (title.isNotBlank())
                    Text(
                        title,
                        color = Color(0xFFD8DEE8),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
            }
        }
    }
}

/**
 * Section chips in a horizontally scrolling row. The TV guide chip is always present; movies and
 * series depend on the branding flags and the tutorial chip on model.tutorialAvailable.
 */
@Composable
private fun MobileSections(
    model: HomeViewModel,
    cfg: BrandingConfig,
    colors: HomeColors,
    nav: NavController,
) {
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
        item { liveSection(colors, nav) }
        if (cfg.moviesEnabled) item { moviesSection(colors, nav) }
        if (cfg.seriesEnabled) item { seriesSection(colors, nav) }
        if (model.tutorialAvailable) item { tutorialSection(colors, model) }
    }
}

/**
 * Category tabs above the channel list, both lazily built and keyed by id. Ids must be unique
 * within each list, since Compose lazy lists reject duplicate keys. The caller's modifier must
 * bound the height (fillMaxHeight or weight) for the weighted LazyColumn to fit.
 */
@Composable
private fun MobileChannelCatalog(
    model: HomeViewModel,
    colors: HomeColors,
    nav: NavController,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        LazyRow(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
            items(model.categories, key = { it.id }) { category ->
                categoryItem(category, model, colors)
            }
        }
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the list whatever height the tabs and spacer leave, so it scrolls
        // inside the catalog instead of growing past it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            items(model.channels, key = { it.id }) { channel ->
                channelItem(channel, model, nav, colors)
            }
        }
    }
}

/**
 * A rounded pill with icon and label. The end padding sits outside the clip to space the chips,
 * and clip comes before background and clickable so both the fill and the touch ripple follow the
 * rounded shape.
 */
@Composable
internal fun MobileChip(label: String, icon: ImageVector, colors: HomeColors, onClick: () -> Unit) {
    Row(
        Modifier.padding(end = 8.dp).clip(RoundedCornerShape(18.dp))
            .background(Color(0x1FFFFFFF)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint=colors.tvHeader,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(label, color=brandColor("text",Color.White), fontSize=13.sp)
    }
}

/**
 * The search icon, tinted with the sidebar text colour; the Spanish description is what
 * accessibility services read.
 */
@Composable
internal fun searchIconContent(colors: HomeColors) {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Buscar",
        tint = colors.sidebarText
    )
}

/**
 * The settings icon, tinted like the other bar icons.
 */
@Composable
private fun settingsIconContent(colors: HomeColors) {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Ajustes",
        tint = colors.sidebarText
    )
}

/**
 * The refresh icon, tinted like the other bar icons.
 */
@Composable
internal fun refreshIconContent(colors: HomeColors) {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Actualizar",
        tint = colors.sidebarText
    )
}

/**
 * No tint is given, so this icon takes the default content colour from the enclosing IconButton
 * instead of sidebarText.
 */
@Composable
private fun logoutIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        contentDescription = "Cerrar sesión",
    )
}

/**
 * Declared on BoxWithConstraintsScope so it can read the caller box's maxWidth and maxHeight.
 * Example: a 614dp wide box gives a 16:9 height of about 345dp; if the box is only 300dp tall, the
 * preview is 300dp.
 */
@Composable
private fun BoxWithConstraintsScope.mobileTopBanner(
    model: HomeViewModel,
    cfg: BrandingConfig,
    nav: NavController,
) {
    // 16:9 preview, capped by the available height
    val previewH = minOf(
        maxHeight,
        maxWidth * 9f / 16f,
    )

    MobilePreview(
        model = model,
        cfg = cfg,
        nav = nav,
        modifier = Modifier
            .fillMaxWidth()
            .height(previewH),
    )
}

/**
 * Chip that opens the TV guide (Routes.TIMEGRID).
 */
@Composable
private fun liveSection(colors: HomeColors, navController: NavController) {
    // Reuse the click handler while the NavController stays the same
    val onClick = remember(navController) { { navController.navigate(Routes.TIMEGRID) } }
    MobileChip(
        label = "Guía TV",
        icon = Icons.Default.LiveTv,
        colors = colors,
        onClick = onClick,
    )
}

/**
 * Chip that opens the content grid for "movies"; shown only when the branding enables movies.
 */
@Composable
private fun moviesSection(colors: HomeColors, navController: NavController) {
    // Reuse the click handler while the NavController stays the same
    val onClick = remember(navController) { { navController.navigate(Routes.grid("movies")) } }
    MobileChip(
        label = "Películas",
        icon = Icons.Default.Movie,
        colors = colors,
        onClick = onClick,
    )
}

/**
 * Chip that opens the content grid for "series"; shown only when the branding enables series.
 */
@Composable
private fun seriesSection(colors: HomeColors, navController: NavController) {
    // Reuse the click handler while the NavController stays the same
    // A new lambda is built only on first composition or after the NavController instance
    // changes. Otherwise the remembered one is reused.
    val onClick = remember(navController) { { navController.navigate(Routes.grid("series")) } }
    MobileChip(
        label = "Series",
        icon = Icons.Default.Tv,
        colors = colors,
        onClick = onClick,
    )
}

@Composable
private fun tutorialSection(colors: HomeColors, model: HomeViewModel) {
    // Reuse the click handler while the view model stays the same
    // Rebuild when first composed or when a different view model instance is passed, so
    // the flag is set on the current one.
    // This only sets a view model flag. No navigation happens here.
    val onClick = remember(model) { { model.showTutorial = true } }
    MobileChip(
        label = "Tutorial",
        icon = Icons.Default.PlayCircle,
        colors = colors,
        onClick = onClick,
    )
}

/**
 * A category tab is highlighted when its id equals selectedCatId, using the focus colours and bold
 * text. Padding is applied after clickable, so the whole pill, padding included, responds to taps.
 */
@Composable
private fun categoryItem(cat: HomeCategory, vm: HomeViewModel, colors: HomeColors) {
    val isSelected = cat.id == vm.selectedCatId
    Text(
        text = cat.name,
        modifier = Modifier
            .padding(end = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) colors.tvFocus else Color(0x14FFFFFF))
            /*
             * Binds one category to a no-argument callback that selects it by id.
             */
            // The id is read from the captured category each time the callback runs.
            .clickable { vm.selectCategory(cat.id) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (isSelected) colors.tvFocusText else colors.tvText,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}

// ── List item click action ────────────────────────────────────────────────────
private fun channelClickHandler(
    isCurrent: Boolean,
    navController: NavController,
    ch: LiveChannel,
    vm: HomeViewModel,
): () -> Unit = {
    if (isCurrent) navController.navigate(Routes.player("live", ch.id, vm.selectedCatId))
    else vm.onChannelFocused(ch)
}

/** Draws one channel row of the mobile channel list. */
@Composable
private fun channelItem(
    ch: LiveChannel,
    vm: HomeViewModel,
    navController: NavController,
    colors: HomeColors,
) {
    // Rows match the focus by id, not by object; with no focused channel no row is highlighted.
    val focused = vm.focusedChannel?.id == ch.id
    val epgInfo = vm.epg[ch.id]
    // The handler is rebuilt when the row's focus changes. On an unfocused row a tap calls
    // onChannelFocused; after recomposition marks the row focused, the next tap navigates to the
    // live player with the current category.
    val onClick = remember(focused, navController, ch, vm) {
        channelClickHandler(focused, navController, ch, vm)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (focused) Color(0x2E00A8E1)
                else Color(0x14FFFFFF)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 52x32dp slot keeps the names aligned even when a channel has no icon and the
        // box stays empty.
        Box(
            modifier = Modifier.size(width = 52.dp, height = 32.dp),
            contentAlignment = Alignment.TopStart
        ) {
            if (ch.icon.isNotBlank()) {
                AsyncImage(
                    model = ch.icon,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = ch.name,
                color = colors.tvText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            val title = epgInfo?.title ?: ""
            if (title.isNotBlank()) {
                Text(
                    text = title,
                    color = colors.tvText.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        // The remaining-time label comes from TimeUtils.remaining on the EPG stop value. With no
        // EPG entry, or a blank result, the label is left out.
        val rem = epgInfo?.let { TimeUtils.remaining(it.stop) } ?: ""
        if (rem.isNotBlank()) {
            Text(
                text = rem,
                color = colors.tvText.copy(alpha = 0.5f),
                fontSize = 10.sp
            )
        }
    }
}
