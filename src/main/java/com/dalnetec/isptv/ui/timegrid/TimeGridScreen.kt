/*
 * Draws a three-column TV screen: categories on the left, the channels of the current category in
 * the middle, and on the right a video preview with programme details for the focused channel. The
 * ViewModel is built from repositories held by the App instance and supplies all the state read
 * here (loading, categories, channels, epg, selectedCatId, focusedChannel, previewUrl, cfg). Focus
 * moves in either list are reported back through onCategoryFocused and onChannelFocused, and
 * clicking a channel navigates to the live player route. The screen keeps the display awake while
 * it is shown and shows a spinner until loading ends.
 */
package com.dalnetec.isptv.ui.timegrid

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.TimeUtils
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.home.MiniPlayer
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.brandColor

/* Tres columnas: Categorías, Canales y una columna derecha con la vista
 * previa del canal enfocado y su información EPG (título, horario, barra de
 * progreso, programa siguiente y sinopsis).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TimeGridScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast requires the application class to be App; with any other Application subclass it
    // throws ClassCastException.
    val appCtx = context.applicationContext as App
    // viewModel returns the instance already stored in the current ViewModelStoreOwner if one
    // exists, so the initializer runs only on first creation and the repositories are passed once.
    val vm: TimeGridViewModel = viewModel(
        factory = viewModelFactory {
            initializer { TimeGridViewModel(appCtx.homeRepository, appCtx.brandingRepository) }
        },
    )
    // Keyed on vm.cfg, so the colour set is rebuilt only when the config object changes, not on
    // every recomposition.
    val colors = remember(vm.cfg) { HomeColors.from(vm.cfg) }
    val branding = LocalBranding.current

    val view = LocalView.current
    // Unit as key makes the effect run once when the screen enters composition; onDispose clears
    // the flag when it leaves, so the display is kept awake only while this screen is shown.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // While loading, only the spinner is composed and the function returns here, so the focus
    // requester and the three columns are created only once loading is false.
    if (vm.loading) {
        Box(
            Modifier.fillMaxSize().background(Color(0xFF0D0D0D)),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = colors.tvHeader) }
        return
    }

    // Destino del foco al entrar en la lista de Categorías: la categoría seleccionada.
    val selectedCatFocus = remember { FocusRequester() }

    // The weights 0.30, 0.28 and 0.42 add up to 1, so the columns share the full width; on a 1920
    // px wide screen they get 576, 537.6 and 806.4 px.
    Row(Modifier.fillMaxSize().background(Color(0xFF0D0D0D))) {
        // ── Categorías ──
        Column(
            Modifier.fillMaxHeight().weight(0.30f).background(Color(0xFF0A0A0A)).padding(top = 14.dp),
        ) {
            Text(
                "Categorías", color = colors.tvHeader, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 18.dp, bottom = 10.dp),
            )
            // Focus entering the list goes to the selected category. With no categories the requester
            // is attached to nothing, so entry falls back to the default focus search.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)
                    .focusProperties { enter = { if (vm.categories.isEmpty()) FocusRequester.Default else selectedCatFocus } },
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Keying by id ties each row's remembered focused flag to its category across list
                // updates; Lazy list keys must be unique, so two categories with the same id would
                // fail at runtime.
                items(vm.categories, key = { it.id }) { category ->
                    var focused by remember { mutableStateOf(false) }
                    val selected = category.id == vm.selectedCatId
                    Text(
                            category.name,
                            color =
                                    when {
                                        // Order matters: a focused row shows the focus colour even
                                        // when it is also the selected one; the selected row is
                                        // only bolded and brand-coloured when focus is elsewhere.
                                        focused -> colors.tvFocusText
                                        selected -> brandColor("text", Color.White)
                                        else -> colors.tvText.copy(alpha = 0.8f)
                                    },
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier =
                                    Modifier.fillMaxWidth()
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(if (focused) colors.tvFocus else Color.Transparent)
                                            .let {
                                                // A FocusRequester may be attached to just one node
                                                // here, so only the row whose id equals
                                                // selectedCatId gets it; the enter rule above then
                                                // sends focus to that row.
                                                if (selected) it.focusRequester(selectedCatFocus) else it
                                            }
                                            .onFocusChanged {
                                                // Keeps the local flag in sync for the colours
                                                // above; the ViewModel is told only when focus
                                                // arrives, not when it leaves.
                                                focused = it.isFocused
                                                // Moving focus onto a row calls onCategoryFocused,
                                                // while the click below calls selectCategory, so
                                                // focus and confirmation reach the ViewModel as two
                                                // separate calls.
                                                if (it.isFocused) vm.onCategoryFocused(category.id)
                                            }
                                            .clickable { vm.selectCategory(category.id) }
                                            .padding(horizontal = 14.dp, vertical = 11.dp),
                    )
                }
            }
        }

        // ── Canales ──
        Column(
            Modifier.fillMaxHeight().weight(0.28f).background(Color(0xF2141414)).padding(top = 14.dp),
        ) {
            Text(
                "Canales", color = colors.tvHeader, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, bottom = 10.dp),
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Channels are keyed by id like the categories, so each row's focus flag follows
                // its channel when the list changes.
                items(vm.channels, key = { it.id }) { channel ->
                    var focused by remember { mutableStateOf(false) }
                    // Null when the epg map has no entry for this channel; the row then shows only
                    // the channel name.
                    val info = vm.epg[channel.id]

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (focused) colors.tvFocus else Color.Transparent)
                            .onFocusChanged { state ->
                                focused = state.isFocused
                                // Only gaining focus is reported; the right column reads
                                // focusedChannel, epg and previewUrl from the ViewModel, not this
                                // local flag.
                                if (state.isFocused) vm.onChannelFocused(channel)
                            }
                            .clickable {
                                // The route gets the category id held in selectedCatId at click
                                // time, together with the channel id and the "live" type.
                                navController.navigate(Routes.player("live", channel.id, vm.selectedCatId))
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val textCol = if (focused) colors.tvFocusText else colors.tvText

                        // The fixed 52x32 dp box takes up space even when there is no icon, so
                        // channel names stay aligned across rows.
                        Box(
                            modifier = Modifier.size(52.dp, 32.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // A blank icon string skips AsyncImage entirely, leaving the reserved
                            // box empty.
                            if (channel.icon.isNotBlank()) {
                                AsyncImage(
                                    model = channel.icon,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                channel.name,
                                color = textCol,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Current programme title, shown only when the EPG has one
                            val title = info?.title ?: ""
                            if (title.isNotBlank()) {
                                Text(
                                    title,
                                    color = textCol.copy(alpha = 0.65f),
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }

        // ── Columna derecha: preview + info EPG ──
        Column(
            Modifier.fillMaxHeight().weight(0.42f).padding(16.dp),
        ) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1A1A1A)),
                contentAlignment = Alignment.TopStart,
            ) {
                // When branding is null, both the player background and the offline image are
                // passed as empty strings.
                MiniPlayer(vm.previewUrl, branding?.playerBg.orEmpty(), Modifier.fillMaxSize(), branding?.offlineImage.orEmpty())
            }
            Spacer(Modifier.height(14.dp))

            val focused = vm.focusedChannel
            // epg is null when no channel is focused or the focused channel has no entry; every
            // block below handles that case.
            val epg = focused?.let { vm.epg[it.id] }
            Column(
                Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color(0xCC1A1A1A)).padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(50.dp, 40.dp), contentAlignment = Alignment.TopStart) {
                        // A blank or missing icon leaves the 50x40 dp box empty so the text column
                        // does not shift.
                        focused?.icon?.takeIf { it.isNotBlank() }?.let {
                            AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Falls back to the channel name when there is no programme title, and to
                        // an empty string when nothing is focused.
                        val titleText = epg?.title?.takeIf { it.isNotBlank() } ?: (focused?.name.orEmpty())
                        Text(titleText, color = brandColor("text", Color.White), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // With no EPG both bounds are passed as 0L; the time range is drawn only
                        // when the result is not blank.
                        val range = TimeUtils.range(epg?.start ?: 0L, epg?.stop ?: 0L)
                        if (range.isNotBlank()) Text(range, color = brandColor("muted", Color(0xFFB6BFCE)), fontSize = 12.sp)
                    }
                }

                // Requiring start > 0 and stop > start keeps the divisor below positive, so no
                // division by zero or negative duration reaches the progress calculation.
                if (epg != null && epg.start > 0 && epg.stop > epg.start) {
                    Spacer(Modifier.height(10.dp))
                    // Elapsed time divided by duration, clamped to 0..1: start 1000, stop 4600,
                    // now 2800 gives 1800/3600 = 0.5; a time before start gives 0 and one after
                    // stop gives 1. It is computed during composition, so the bar changes only
                    // when this part recomposes.
                    val progress = ((TimeUtils.nowSeconds() - epg.start).toFloat() / (epg.stop - epg.start)).coerceIn(0f, 1f)
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = Color(0xFFDB4D3A),
                        trackColor = Color(0xFF444444),
                    )
                }

                // A non-null, non-blank next means epg is non-null inside the block, which is why
                // nextStart and next are read without safe calls.
                if (!epg?.next.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "A continuación: ${TimeUtils.clock(epg.nextStart)}  ${epg.next}",
                        color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Same guard for the synopsis; it is capped at seven lines so it stays inside the
                // fixed-height panel.
                if (!epg?.desc.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(epg.desc, color = brandColor("muted", Color(0xFFB6BFCE)), fontSize = 12.sp,
                        maxLines = 7, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
