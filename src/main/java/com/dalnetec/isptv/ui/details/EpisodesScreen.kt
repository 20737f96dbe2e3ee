/*
 * Renders the episode browser for one series in two layouts. EpisodesScreen gets a
 * DetailsViewModel scoped to the series and reads its loading flag, seasons, selected season,
 * episodes, title and artwork. On TV it draws a season column and an episode column, linked by
 * focus requesters; on mobile, MobileEpisodes builds one LazyColumn instead. Picking a season
 * calls selectSeason, and confirming an episode calls watchEpisode, whose callback either opens
 * the player route or shows a toast. The helpers epPad, epCleanName and epPrettyDuration turn raw
 * season numbers, episode titles and durations into display text for both layouts.
 */
package com.dalnetec.isptv.ui.details

import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.brandColor
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.blur
import com.dalnetec.isptv.ui.theme.brandSurface

// Familias Lato incluidas en la app.
internal val EpLatoBold = FontFamily(Font(R.font.lato_bold))
/**
 * File-level values, so every composable here shares these FontFamily instances instead of
 * building new ones on each recomposition.
 */
internal val EpLatoRegular = FontFamily(Font(R.font.lato_regular))

/**
 * Pantalla de episodios: fondo con el backdrop de la SERIE (o el póster), panel a
 * la izquierda para elegir temporada y listado amplio de episodios al centro. En
 * móvil delega en [MobileEpisodes]. Usa su propio [DetailsViewModel] con la clave
 * `episodes-$seriesId`.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EpisodesScreen(seriesId: String, navController: NavController, type: DeviceType = DeviceType.TV) {
    // The cast throws ClassCastException if the application object is not App; the repositories
    // and session store passed to the ViewModel all come from it.
    val app = LocalContext.current.applicationContext as App

    // Instancia propia del ViewModel para esta ruta (clave distinta a la del detalle).
    val key = "episodes-$seriesId"
    // Keying by seriesId gives each series its own ViewModel in the current store owner, apart
    // from the detail screen's instance. The factory runs only when the owner has no ViewModel
    // under this key, so coming back to the route reuses the existing instance and its state.
    val viewModel: DetailsViewModel = viewModel(
        key = key,
        factory = viewModelFactory {
            initializer {
                DetailsViewModel(app.contentRepository, app.sessionStore, app.tmdbRepository, "series", seriesId, "")
            }
        },
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
    )

    // The ViewModel is obtained before this branch, so both layouts read the same instance for a
    // given seriesId. The early return keeps the TV tree below from composing on mobile.
    if (type == DeviceType.MOBILE) {
        MobileEpisodes(viewModel = viewModel, seriesId = seriesId, navController = navController)
        return
    }

    // Painted under the backdrop, so it is what shows while the image loads or when there is no
    // artwork at all.
    val brandBackground = brandColor("background", Color(0xFF0B0E13))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brandBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fondo con el backdrop de la SERIE; si está vacío, caemos al póster
        // del catálogo en vez de quedarnos con el fondo oscuro liso.
        val episodesBackdrop = viewModel.backdrop.ifBlank { viewModel.poster }
        // When both backdrop and poster are blank, no image is composed and only the brand
        // background stays under the veil.
        if (!episodesBackdrop.isBlank()) {
            AsyncImage(
                model = episodesBackdrop,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Velo oscuro semitransparente sobre la imagen + degradado hacia la derecha.
        Box(Modifier.fillMaxSize().background(Color(0xC70B0E13)))
        // Box children draw in declaration order, so the veil and this horizontal gradient lie
        // over the image and under the columns composed after them.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0.0f to Color(0xF20B0E13),
                        0.5f to Color(0x660B0E13),
                        1.0f to Color(0x000B0E13),
                    ),
                ),
        )

        // Order matters: the spinner wins while loading, even if seasons are already present. The
        // empty message needs both seasons and episodes empty, so episodes with no seasons still
        // reach the full layout with an empty season column.
        when {
            viewModel.loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = brandColor("accent", Color(0xFF00A8E1)),
            )
            viewModel.seasons.isEmpty() && viewModel.episodes.isEmpty() -> Text(
                text = "No hay episodios disponibles",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFFB8C0CE),
                fontSize = 16.sp,
                fontFamily = EpLatoBold,
            )

            else -> {
                // Remembered inside the else branch, so new requesters are created whenever this
                // branch leaves composition and comes back, for example after loading turns on
                // again.
                val firstSeasonReq = remember { FocusRequester() }
                // Attached to the first episode row; the episode column's enter rule sends focus
                // here.
                val firstEpisodeReq = remember { FocusRequester() }
                // The season panel is a fixed 320 dp, including its 40 dp start padding, which
                // leaves 280 dp for its content; the episode column's weight(1f) takes all the
                // remaining width.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // ── IZQ: panel con temporadas ────────────
                    val seriesTitle = viewModel.title
                    // Keyed on the title, so the lookup restarts when the title changes. The value
                    // starts blank, so the text title shows until a logo arrives, and a blank
                    // title skips the repository call entirely.
                    val seriesLogo by produceState(initialValue = "", seriesTitle) {
                        value = if (viewModel.title.isBlank()) "" else app.tmdbRepository.searchTitleLogo(viewModel.title, "series")
                    }
                    // Panel FINO: solo para la lista de temporadas (el resto del
                    // ancho se regala a los EPISODIOS, que necesitan más espacio).
                    Column(
                        modifier = Modifier
                            .width(320.dp)
                            .fillMaxHeight()
                            .padding(start = 40.dp, top = 45.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Logo de la SERIE (TMDb) con fallback al título en texto.
                        Box(
                            modifier = Modifier.width(280.dp).height(90.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // Any blank result, from a blank title or from a lookup that found
                            // nothing, falls back to the text title capped at two lines.
                            if (seriesLogo.isNotBlank()) {
                                AsyncImage(
                                    model = seriesLogo,
                                    contentDescription = viewModel.title,
                                    modifier = Modifier.width(240.dp).height(90.dp),
                                    contentScale = ContentScale.Fit,
                                    alignment = Alignment.CenterStart,
                                )
                            } else {
                                Text(
                                    text = viewModel.title,
                                    color = brandColor("text", Color.White),
                                    fontSize = 21.sp,
                                    fontFamily = EpLatoBold,
                                    lineHeight = 26.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Spacer(Modifier.height(22.dp))
                        Text(
                            text = "TEMPORADAS",
                            color = brandColor("muted", Color(0xFF8A93A5)),
                            fontSize = 10.sp,
                            fontFamily = EpLatoBold,
                            letterSpacing = 1.sp,
                        )
                        Spacer(Modifier.height(14.dp))
                        LazyColumn(
                            modifier = Modifier.focusProperties {
                                // When focus enters the seasons list from outside, it is sent to
                                // the first season row instead of whichever row focus search would
                                // pick. With no seasons, Default leaves normal focus search in
                                // charge.
                                enter = { if (viewModel.seasons.isEmpty()) FocusRequester.Default else firstSeasonReq }
                            },
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // Cada temporada es su propia clave.
                            items(viewModel.seasons, key = { it }) { season ->
                                val isActive = season == viewModel.selectedSeason
                                // Per-row focus flag, set by onFocusChanged and read for the fill,
                                // border and text colours. It is remembered per item key, so it
                                // stays with its season value as rows scroll.
                                var focused by remember { mutableStateOf(false) }
                                // Only the row equal to seasons.first() gets firstSeasonReq.
                                // Season values are also the item keys, so they must be distinct
                                // or LazyColumn rejects the duplicate key.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(if (season == viewModel.seasons.first()) firstSeasonReq else FocusRequester.Default)
                                        .onFocusChanged { focused = it.isFocused }
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(
                                            when {
                                                // ENFOCADA: acento translúcido; ACTIVA en reposo: tono suave.
                                                focused -> brandColor("accent", Color(0xFF00A8E1)).copy(alpha = 0.50f)
                                                // Focused is checked before active, so a row that is
                                                // both takes the focused tint. Rows that are neither
                                                // get a faint white fill.
                                                isActive -> brandColor("accent", Color(0xFF00A8E1)).copy(alpha = 0.18f)
                                                else -> Color.White.copy(alpha = 0.05f)
                                            },
                                        )
                                        // Activa: borde acento. ENFOCADA-y-NO-activa: borde BLANCO SÓLIDO.
                                        .then(
                                            if (isActive && !focused) {
                                                // Neither branch matches a row that is active and
                                                // focused at once, so that row draws no border and
                                                // shows only the focused fill.
                                                Modifier.border(1.5.dp, brandColor("accent", Color(0xFF00A8E1)).copy(alpha = 0.6f), RoundedCornerShape(7.dp))
                                            } else if (focused && !isActive) {
                                                Modifier.border(1.5.dp, Color.White, RoundedCornerShape(7.dp))
                                            } else Modifier,
                                        )
                                        .clickable { viewModel.selectSeason(season) }
                                        .padding(horizontal = 10.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Check en la temporada activa.
                                    if (isActive) {
                                        // The check mark turns white while focused, matching the
                                        // row's focused text colour.
                                        Text(
                                            text = "✓",
                                            color = if (focused) Color.White else brandColor("accent", Color(0xFF00A8E1)),
                                            fontSize = 13.sp,
                                            fontFamily = EpLatoBold,
                                        )
                                    }
                                    // Temporada en LETRAS: "Temporada 01".
                                    val seasonNum = epPad(season)
                                    // epPad turns "3" into "Temporada 03" and leaves "12" as
                                    // "Temporada 12".
                                    Text(
                                        text = "Temporada $seasonNum",
                                        color = if (focused) Color.White else brandColor("text", Color.White),
                                        fontSize = 13.sp,
                                        fontFamily = EpLatoBold,
                                    )
                                }
                            }
                        }
                    }

                    // ── CENTRO: listado amplio de EPISODIOS ───────────────────────
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(start = 20.dp, top = 45.dp, end = 40.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "EPISODIOS",
                            color = brandColor("muted", Color(0xFF8A93A5)),
                            fontSize = 10.sp,
                            fontFamily = EpLatoBold,
                            letterSpacing = 1.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // The enter rule sends incoming focus to the first episode row, or leaves
                        // it to default search when the list is empty.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .focusProperties {
                                    // ENTRADA a episodios al primero; SALIDA hacia la IZQUIERDA
                                    // vuelve a la primera temporada. El resto de direcciones,
                                    // navegación normal.
                                    enter = { if (viewModel.episodes.isEmpty()) FocusRequester.Default else firstEpisodeReq }
                                    // Pressing left from any episode jumps to the first season
                                    // row, not to the active season. Every other direction, and
                                    // left when there are no seasons, falls back to default focus
                                    // search.
                                    exit = { dir ->
                                        if (dir == FocusDirection.Left && viewModel.seasons.isNotEmpty())
                                            firstSeasonReq
                                        else FocusRequester.Default
                                    }
                                },
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The first row, found by equality with episodes.first(), gets
                            // firstEpisodeReq. Episode ids are the keys and must be unique.
                            items(viewModel.episodes, key = { it.id }) { ep ->
                                val context = LocalContext.current
                                // Read during composition so the toast in the later callback has a
                                // context to use.
                                val epNum = epPad(ep.number)
                                // Every row takes its season code from selectedSeason, not from
                                // the episode: selectedSeason "1" with ep.number "4" gives S01E04.
                                val seasonNum = epPad(viewModel.selectedSeason)
                                var focused by remember { mutableStateOf(false) }
                                val shape = RoundedCornerShape(12.dp)

                                // epNum is already padded, so a title that reduces to nothing
                                // shows "Episodio 04" rather than "Episodio 4".
                                val clean = epCleanName(ep.title, viewModel.title, epNum)
                                // The raw duration is formatted only when it is displayed, and is
                                // left out of the label when blank.
                                val crudo = ep.duration

                                // This one lambda serves the ENTER and DPAD_CENTER key handler.
                                val watchEpisode = {
                                    viewModel.watchEpisode(ep.number) { ps ->
                                        if (ps != null) {
                                            // Volvemos a los EPISODIOS (no al detalle).
                                            // The player opens on top of this route, with the
                                            // episode's ext and the owning seriesId.
                                            navController.navigate(Routes.player("episode", ps.id, ext = ps.ext, series = seriesId))
                                        } else {
                                            // A null result from watchEpisode only shows a short
                                            // toast; there is no navigation and focus stays on the
                                            // row.
                                            Toast.makeText(context, "Este episodio no está disponible", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }

                                // Modifier order matters. The shadow comes before clip and uses
                                // clip = false, so it can spread beyond the rounded shape, while
                                // background and border are drawn inside the clip. onKeyEvent sits
                                // before focusable, so it gets key events while this row holds
                                // focus.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(if (ep == viewModel.episodes.first()) firstEpisodeReq else FocusRequester.Default)
                                        .onFocusChanged { focused = it.isFocused }
                                        .shadow(elevation = if (focused) 14.dp else 1.5.dp, shape = shape, clip = false)
                                        .clip(shape)
                                        .background(
                                            if (focused) Color(0xFCFFFFFF)
                                            else Color.White.copy(alpha = 0.03f)
                                        )
                                        .border(
                                            2.dp,
                                            if (focused) Color(0x8C00A8E1) else Color.White.copy(alpha = 0.07f),
                                            shape,
                                        )
                                        .onKeyEvent {
                                            // Only the ACTION_DOWN of ENTER or DPAD_CENTER starts
                                            // playback, so one press does not fire again on key
                                            // up. Every other key returns false, so the D-pad
                                            // arrows still reach focus navigation.
                                            if (it.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                                                (it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                                                    it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER)
                                            ) {
                                                watchEpisode()
                                                // Returning true consumes the press so no outer
                                                // handler reacts to it as well.
                                                true
                                            } else {
                                                false
                                            }
                                        }
                                        .focusable()
                                        .padding(horizontal = 10.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Miniatura de la lista; fallback "SxxExx". Con borde sutil.
                                    Box(
                                        modifier = Modifier
                                            .width(172.dp)
                                            .height(97.dp)   // 16:9 (172×97)
                                            .clip(RoundedCornerShape(9.dp))
                                            .background(Color.White.copy(alpha = 0.06f))
                                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(9.dp)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // A blank image URL puts the SxxExx code in the tile
                                        // instead. Its colour follows the row's focus state so it
                                        // stays readable on both fills.
                                        if (ep.image.isNotBlank()) {
                                            AsyncImage(
                                                model = ep.image,
                                                contentDescription = clean,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                        } else {
                                            Text(
                                                text = "S${seasonNum}E$epNum",
                                                color = if (focused) Color.Black.copy(alpha = 0.8f) else brandColor("muted", Color(0xFF8A93A5)),
                                                fontFamily = EpLatoBold,
                                                fontSize = 12.sp,
                                            )
                                        }
                                    }
                                    // "S01E03" siempre + después el nombre limpio + entre paréntesis la
                                    // duración formateada.
                                    Column(Modifier.weight(1f)) {
                                        // Single-line label. Example: season "1", number "3",
                                        // title "Serie X - S01E03 - El regreso" under series
                                        // "Serie X" and duration "42:31" gives "S01E03 · El
                                        // regreso (42 min)". Longer text is cut with an ellipsis.
                                        Text(
                                            text = buildString {
                                                append("S")
                                                append(seasonNum)
                                                append("E")
                                                append(epNum)
                                                append(" · ")
                                                append(clean)
                                                // The duration in parentheses is added only for a
                                                // non-blank raw value; values epPrettyDuration
                                                // cannot parse appear as they are.
                                                if (crudo.isNotBlank()) append(" (${epPrettyDuration(crudo)})")
                                            },
                                            color = if (focused) brandColor("focusText", Color.Black) else brandColor("text", Color.White),
                                            fontFamily = EpLatoBold,
                                            fontSize = 13.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    // El playback va vía ENTER directo (onKeyEvent).
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}

/** Episodio con cero a la izquierda: "03". */
internal fun epPad(n: String): String {
    // Trims first, then pads only a single character: "3" → "03", " 7 " → "07", while "12" and
    // "103" stay as they are and an empty string stays empty.
    val t = n.trim()
    // The length check ignores content, so a single non-digit is padded too: "A" → "0A".
    return if (t.length == 1) "0$t" else t
}

/**
 * Nombre LIMPIO del episodio: parte el crudo por " - " y descarta las partes que
 * repiten la serie o son solo el código SxE. Si no queda nada → "Episodio N".
 */
internal fun epCleanName(raw: String, seriesTitle: String, number: String): String {
    // Drops the last " (" suffix and what follows, such as a year: "Serie X (2019)" → "Serie X".
    // With no " (" present, substringBeforeLast returns the whole title.
    val series = seriesTitle.substringBeforeLast(" (").trim()
    // Matches a part that is nothing but an episode code, ignoring case, with at most one
    // whitespace between the season and episode halves: "S01E03" and "s1 e12" match, "S01E03
    // Final" does not.
    val codeRegex = Regex("(?i)^S\\d{1,3}\\s?E\\d{1,4}$")
    // Empty pieces from leading, trailing or doubled separators are dropped after trimming.
    val parts = raw.split(" - ").map { it.trim() }.filter { it.isNotEmpty() }
    // A part is dropped if it equals the stripped series name or the full title, ignoring case, or
    // is a bare code. Example: "Serie X (2019) - S01E03 - Piloto" under "Serie X (2019)" keeps
    // only "Piloto".
    val candidates = parts.filter { !it.equals(series, ignoreCase = true) && !it.equals(seriesTitle, ignoreCase = true) && !codeRegex.matches(it) }
    // El último candidato es el nombre real.
    val name = candidates.lastOrNull().orEmpty()
    // If every part was filtered out, as for raw "S02E05" or a blank title, the result is
    // "Episodio " followed by the number as passed in.
    return name.ifBlank { "Episodio $number" }
}

/** "42:31"→"42 min" · "1:02:10"→"1h 2m" ; si no, el crudo. */
internal fun epPrettyDuration(d: String): String {
    // Non-numeric fields are silently dropped, so the size counts only parseable pieces:
    // "ab:42:31" counts as two fields, while "" and "42" reach the else branch and return d
    // unchanged.
    val p = d.split(":").mapNotNull { it.trim().toIntOrNull() }
    return when (p.size) {
        // Seconds are cut off, not rounded: "42:59" gives "42 min".
        2 -> "${p[0]} min"                       // mm:ss → minutos
        // A zero hour reads as minutes, so "0:45:00" → "45 min". Minutes lose their leading zero,
        // so "2:05:00" → "2h 5m".
        3 -> if (p[0] > 0) "${p[0]}h ${p[1]}m" else "${p[1]} min"  // h:mm:ss
        else -> d
    }
}

/**
 * Versión móvil: una sola lista vertical con un hero (arte de la temporada con
 * zoom lento + logo de la serie), el selector de temporadas y los episodios.
 */
@Composable
private fun MobileEpisodes(viewModel: DetailsViewModel, seriesId: String, navController: NavController) {
    val app = LocalContext.current.applicationContext as App
    val branding by app.brandingRepository.branding.collectAsState()
    // Resolved here once per composition and handed to the list content as plain Color values.
    val accent = brandColor("accent", Color(0xFF00A8E1))
    val background = brandColor("background", Color(0xFF0B0E13))

    // Zoom lento de ida y vuelta sobre el arte del hero.
    val heroTransition = rememberInfiniteTransition(label = "heroZoom")
    // Moves linearly from 1 to 1.18 over 12 s and back, so one full zoom-in and zoom-out cycle
    // takes 24 s. It is kept as a State and passed on without reading its value here.
    val heroScale = heroTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(12000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "heroScale",
    )

    // Same logo lookup as the TV panel, keyed on the title. It starts blank and stays blank for a
    // blank title.
    val titleLogo = produceState(initialValue = "", viewModel.title) {
        value = if (viewModel.title.isBlank()) "" else app.tmdbRepository.searchTitleLogo(viewModel.title, "series")
    }
    // Keyed on both title and selected season, so changing season restarts the backdrop lookup. It
    // is blank while either key is blank or until seasonBackdrop returns.
    val seasonArt = produceState(initialValue = "", viewModel.title, viewModel.selectedSeason) {
        value = if (viewModel.title.isBlank() || viewModel.selectedSeason.isBlank()) ""
        else app.tmdbRepository.seasonBackdrop(viewModel.title, viewModel.selectedSeason)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
    ) {
        // Same order of loading, empty and content checks as the TV layout, so the spinner wins
        // over stale lists.
        when {
            viewModel.loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = accent,
            )
            viewModel.seasons.isEmpty() && viewModel.episodes.isEmpty() -> Text(
                text = "No hay episodios disponibles",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFFB8C0CE),
                fontSize = 16.sp,
                fontFamily = EpLatoBold,
            )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                content = EpisodesLazyListBuilder(viewModel, heroScale, background, navController, seasonArt, titleLogo, accent, seriesId),
            )
        }
    }
}

/**
 * La lista móvil sencilla: hero, selector de temporadas, cabecera y episodios. [MobileEpisodes]
 * usa la más completa de [buildEpisodesList]; esta queda a su lado.
 */
@Suppress("unused")
private fun LazyListScope.plainEpisodesList(
    viewModel: DetailsViewModel,
    seriesId: String,
    navController: NavController,
    heroScale: Float,
    titleLogo: String,
    seasonArt: String,
    background: Color,
    accent: Color,
) {
    // ── HERO: arte de la temporada + logo/título de la serie ──────
    item {
        // Falls back from season art to the series backdrop and then to the poster. If all are
        // blank, the hero shows only the gradient, the back arrow and the title.
        val heroArt = seasonArt.ifBlank { viewModel.backdrop.ifBlank { viewModel.poster } }
        // clipToBounds keeps the zoomed image inside the 260 dp band; without it, the scaled
        // drawing would spill over the rows below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .clipToBounds(),
        ) {
            if (heroArt.isNotBlank()) {
                AsyncImage(
                    model = heroArt,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scaling in the graphics layer changes only drawing, not layout size.
                            // With the default centre origin, at 1.18 the image is drawn 18%
                            // larger around its middle.
                            scaleX = heroScale
                            scaleY = heroScale
                        },
                    contentScale = ContentScale.Crop,
                )
            }
            // Degradado hacia el fondo para fundir el hero con la lista.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0.0f to Color.Transparent,
                            1.0f to background,
                        ),
                    ),
            )
            // The padding before clickable leaves an 8 dp margin outside the touch area, and the
            // horizontal padding after it widens the tappable area around the glyph. A tap pops
            // the back stack.
            Text(
                text = "‹",
                color = accent,
                fontSize = 32.sp,
                fontFamily = EpLatoBold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .clickable { navController.popBackStack() }
                    .padding(horizontal = 8.dp),
            )
            // Anchored bottom-start, where the vertical gradient reaches the background colour, so
            // the logo or title sits over the faded part of the art.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 12.dp),
            ) {
                if (titleLogo.isNotBlank()) {
                    AsyncImage(
                        model = titleLogo,
                        contentDescription = viewModel.title,
                        modifier = Modifier.width(200.dp).height(70.dp),
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart,
                    )
                } else {
                    Text(
                        text = viewModel.title,
                        color = brandColor("text", Color.White),
                        fontSize = 22.sp,
                        fontFamily = EpLatoBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    // ── Selector de temporadas (scroll horizontal) ────────────────
    item {
        // A plain horizontally scrolling Row, not a lazy list, so every season chip is composed at
        // once.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            viewModel.seasons.forEach { season ->
                val isActive = season == viewModel.selectedSeason
                // The active chip is filled with the accent and the others get a faint white fill.
                // A tap calls selectSeason; if that changes selectedSeason, the seasonArt producer
                // in MobileEpisodes restarts for the new season.
                Text(
                    text = "Temporada ${epPad(season)}",
                    color = if (isActive) Color.White else brandColor("text", Color.White),
                    fontSize = 13.sp,
                    fontFamily = EpLatoBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (isActive) accent else Color.White.copy(alpha = 0.08f))
                        .clickable { viewModel.selectSeason(season) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }

    // ── Cabecera del listado ──────────────────────────────────────
    item {
        // Counts the episodes currently in the view model, e.g. eight episodes read "8 EPISODIOS".
        Text(
            text = "${viewModel.episodes.size} EPISODIOS",
            color = accent,
            fontSize = 10.sp,
            fontFamily = EpLatoBold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp),
        )
    }

    // ── Episodios ─────────────────────────────────────────────────
    items(viewModel.episodes, key = { it.id }) { ep ->
        val context = LocalContext.current
        val epNum = epPad(ep.number)
        // As on TV, every row takes its season code from selectedSeason.
        val seasonNum = epPad(viewModel.selectedSeason)
        val clean = epCleanName(ep.title, viewModel.title, epNum)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Same playback flow as the TV rows. A non-null result goes to
                    // the player route on top of the episodes route, and null shows
                    // a toast.
                    viewModel.watchEpisode(ep.number) { ps ->
                        if (ps != null) {
                            navController.navigate(Routes.player("episode", ps.id, ext = ps.ext, series = seriesId))
                        } else {
                            Toast.makeText(context, "Este episodio no está disponible", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A 140×79 dp thumbnail, close to 16:9. A blank image URL shows the SxxExx code in
            // accent colour instead.
            Box(
                modifier = Modifier
                    .width(140.dp)
                    .height(79.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                if (ep.image.isNotBlank()) {
                    AsyncImage(
                        model = ep.image,
                        contentDescription = clean,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = "S${seasonNum}E$epNum",
                        color = accent,
                        fontSize = 12.sp,
                        fontFamily = EpLatoBold,
                    )
                }
            }
            // Takes the width left after the thumbnail and spacing. Here the code, the name (up to
            // two lines) and the duration are stacked, instead of the single TV line.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "S${seasonNum}E$epNum",
                    color = accent,
                    fontSize = 11.sp,
                    fontFamily = EpLatoBold,
                )
                Text(
                    text = clean,
                    color = brandColor("text", Color.White),
                    fontSize = 14.sp,
                    fontFamily = EpLatoBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The duration line appears only for a non-blank raw value; epPrettyDuration
                // returns unparseable strings unchanged.
                if (ep.duration.isNotBlank()) {
                    Text(
                        text = epPrettyDuration(ep.duration),
                        color = brandColor("muted", Color(0xFF8A93A5)),
                        fontSize = 12.sp,
                        fontFamily = EpLatoRegular,
                    )
                }
            }
        }
    }
}

/**
 * Contenido de la lista móvil: hero de la serie, selector de temporadas, cabecera de la
 * temporada y una tarjeta por episodio.
 */
internal fun buildEpisodesList(
    vm: DetailsViewModel,
    heroScale: State<Float>,
    base: Color,
    navController: NavController,
    seasonArt: State<String>,
    titleLogo: State<String>,
    accent: Color,
    seriesId: String,
    scope: LazyListScope,
) = with(scope) {
    // EpisodesHeroItem(...) returns something that is then invoked with this LazyItemScope, so the
    // hero's content runs in the item's own scope.
    item { EpisodesHeroItem(heroScale, base, navController, seasonArt, vm, titleLogo, accent)(this) }
    // These three fixed items come before the episodes, so episode index idx is at list position
    // idx + 3 when scrolling by index.
    item { EpisodeSeasonsRow(vm, accent) }
    item { EpisodeSeasonsHeader(vm, accent) }
    // Episode ids are the item keys and must be unique within the list.
    items(vm.episodes.size, key = { vm.episodes[it].id }) { idx ->
        EpisodeItemContent(vm.episodes, idx, navController, seriesId, accent, vm)
    }
}

/** Último episodio abierto desde la lista móvil: su número y su título. */
internal object SeriesNavState {
    /**
     * A process-wide mutable holder that starts as null. It is not tied to a ViewModel or saved
     * state, so its value outlives leaving the screen but is lost when the process ends.
     */
    var lastEpisode: Pair<Int, String>? = null
}
