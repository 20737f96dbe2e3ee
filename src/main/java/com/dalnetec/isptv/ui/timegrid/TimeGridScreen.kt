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
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.brandColor
import kotlin.ranges.coerceIn

/* Tres columnas: Categorías, Canales y una columna derecha con la vista
 * previa del canal enfocado y su información EPG (título, horario, barra de
 * progreso, programa siguiente y sinopsis).
 */
@Composable
fun TimeGridScreen(navController: NavController) {
    val context = LocalContext.current
    val appCtx = context.applicationContext as App
    val vm: TimeGridViewModel = viewModel(
        factory = viewModelFactory {
            initializer { TimeGridViewModel(appCtx.homeRepository, appCtx.brandingRepository) }
        },
    )
    // Colors are rebuilt only when vm.cfg changes, not on every recomposition.
    val colors = remember(vm.cfg) { HomeColors.from(vm.cfg) }
    val branding = LocalBranding.current

    val view = LocalView.current
    // Keeps the display awake while this screen is composed, and releases it on leave so other
    // screens are unaffected.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Nothing below composes until loading finishes.
    if (vm.loading) {
        Box(
            Modifier.fillMaxSize().background(Color(0xFF0D0D0D)),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = colors.tvHeader) }
        return
    }

    // Destino del foco al entrar en la lista de Categorías.
    val categoriesFirstItem = remember { FocusRequester() }

    Row(Modifier.fillMaxSize().background(Color(0xFF0D0D0D))) {
        // ── Categorías ──
        Column(
            Modifier.fillMaxHeight().weight(0.30f).background(Color(0xFF0A0A0A)).padding(top = 14.dp),
        ) {
            Text(
                "Categorías", color = colors.tvHeader, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 18.dp, bottom = 10.dp),
            )
            // Focus entering the list goes to the first category. With no categories the requester
            // is attached to nothing, so entry falls back to the default focus search.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)
                    .focusProperties { enter = { if (vm.categories.isEmpty()) FocusRequester.Default else categoriesFirstItem } },
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                items(vm.categories, key = { it.id }) { cat ->
                    var focused by remember { mutableStateOf(false) }
                    // Only the first category carries categoriesFirstItem, which is the item the
                    // enter rule above targets.
                    Box(
                        Modifier.fillMaxWidth()
                            .then(if (cat == vm.categories.first()) Modifier.focusRequester(categoriesFirstItem) else Modifier)
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (focused) colors.tvHeader else Color.Transparent)
                            .onFocusChanged {
                                focused = it.isFocused
                                // Moving focus over a category selects it, so the channel list
                                // follows D-pad navigation without a press. The click handler does
                                // the same for an explicit press.
                                if (it.isFocused) vm.selectCategory(cat)
                            }
                            .clickable { vm.selectCategory(cat) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(
                            cat.name, color = if (focused) Color.Black else Color.White, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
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
                items(vm.channels, key = { it.id }) { ch ->
                    var focused by remember { mutableStateOf(false) }
                    Box(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (focused) colors.tvHeader else Color.Transparent)
                            .onFocusChanged {
                                focused = it.isFocused
                                // Focusing a channel only drives the preview and EPG panel.
                                // Playback opens only on click.
                                if (it.isFocused) vm.focusChannel(ch)
                            }
                            .clickable { navController.navigate("player/${ch.id}") }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(
                            ch.name, color = if (focused) Color.Black else Color.White, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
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
                MiniPlayer(vm.previewUrl, branding?.playerBg.orEmpty(), Modifier.fillMaxSize(), branding?.offlineImage.orEmpty())
            }
            Spacer(Modifier.height(14.dp))

            val focused = vm.focusedChannel
            // Null when no channel is focused yet or the focused channel has no EPG entry. Every
            // block below handles that case.
            val epg = focused?.let { vm.epg[it.id] }
            Column(
                Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color(0xCC1A1A1A)).padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 50x40 box keeps the title aligned even when there is no icon.
                    Box(Modifier.size(50.dp, 40.dp), contentAlignment = Alignment.TopStart) {
                        focused?.icon?.takeIf { it.isNotBlank() }?.let {
                            AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // A blank or missing programme title falls back to the channel name. With
                        // nothing focused it is an empty string.
                        val titleText = epg?.title?.takeIf { it.isNotBlank() } ?: (focused?.name.orEmpty())
                        Text(titleText, color = brandColor("text", Color.White), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Zeros are passed when EPG is missing. The time line is shown only if the
                        // result is non-blank.
                        val range = TimeUtils.range(epg?.start ?: 0L, epg?.stop ?: 0L)
                        if (range.isNotBlank()) Text(range, color = brandColor("muted", Color(0xFFB6BFCE)), fontSize = 12.sp)
                    }
                }

                // Requires a known start and a positive duration, so the division below never
                // divides by zero or a negative span.
                if (epg != null && epg.start > 0 && epg.stop > epg.start) {
                    Spacer(Modifier.height(10.dp))
                    // Fraction of the programme elapsed, clamped to 0..1. Example: start 1000,
                    // stop 4600, now 2800 gives 1800 / 3600 = 0.5. Before start it shows 0, after
                    // stop 1. The value is computed during composition and stays fixed until the
                    // screen recomposes.
                    val progress = ((TimeUtils.nowSeconds() - epg.start).toFloat() / (epg.stop - epg.start)).coerceIn(0f, 1f)
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = Color(0xFFDB4D3A),
                        trackColor = Color(0xFF444444),
                    )
                }

                // A non-blank next title implies epg is non-null, so the !! below cannot throw.
                if (!epg?.next.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "A continuación: ${TimeUtils.clock(epg!!.nextStart)}  ${epg.next}",
                        color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Same reasoning as above: non-blank desc implies epg is non-null.
                if (!epg?.desc.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(epg!!.desc, color = brandColor("muted", Color(0xFFB6BFCE)), fontSize = 12.sp,
                        maxLines = 7, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
