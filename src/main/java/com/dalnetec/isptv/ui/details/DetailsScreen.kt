/*
 * Renders the details page for a movie or series, choosing a mobile or TV layout from the device
 * type. DetailsScreen obtains a DetailsViewModel keyed by type and id, then either hands it to
 * MobileDetails or draws the TV layout itself. Both layouts read the view model's fields and
 * either call its actions (next, prev and toggleMyList, on TV only) or navigate to the player and
 * episodes routes. prettyDuration formats the duration in both metadata rows, and DetailButton and
 * MobileDetailButton are the buttons for each layout. castMemberItem draws one entry in either
 * cast row.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.animation.core.LinearEasing
import com.dalnetec.isptv.data.tmdb.CastMember
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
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

// --- Paleta: colores de marca con valores por defecto ---
private val NovaAccent get() = brandColor("accent", Color(0xFF7FC5EB))
/**
 * These color vals are getters, so brandColor is called again on every read rather than once when
 * the file loads.
 */
private val NovaDark get() = brandColor("background", Color(0xFF0B0E13))
internal val NovaTextDim get() = brandColor("muted", Color(0xFF8A93A5))

// --- Tipografía: Lato (Bold titulares/botones, Regular cuerpo) ---
private val LatoBold = FontFamily(Font(R.font.lato_bold))
/**
 * Unlike the colors above, the font families are plain vals built once and then reused, and the
 * internal ones are visible to other files in the module.
 */
internal val LatoRegular = FontFamily(Font(R.font.lato_regular))

/** "HH:MM:SS" -> "2h 32m"; "127" (min crudos) -> "2h 7m"; otro texto se devuelve tal cual. */
private fun prettyDuration(raw: String): String {
    // Whitespace is trimmed first, so a blank input returns an empty string, which both metadata
    // rows then drop.
    val s = raw.trim()
    if (s.isEmpty()) return ""
    val hms = s.split(":")
    // With three colon-separated parts the seconds are ignored and a non-numeric part counts as 0.
    // For example, "01:05:00" gives "1h 5m", "00:45:10" gives "45m" and "x:y:z" gives "0m".
    if (hms.size == 3) {
        val h = hms[0].toIntOrNull() ?: 0
        val m = hms[1].toIntOrNull() ?: 0
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }
    // A bare integer is read as minutes: 127 gives 2 hours and 7 minutes ("2h 7m"), and 45 gives
    // "45m". Anything else, such as "90 min", comes back trimmed but otherwise unchanged.
    val total = s.toIntOrNull()
    return if (total != null) { val h = total / 60; val m = total % 60; if (h > 0) "${h}h ${m}m" else "${m}m" } else s
}

@Composable
fun DetailsScreen(
    type: String,
    id: String,
    catId: String,
    navController: NavController,
    deviceType: DeviceType = DeviceType.TV
) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The store key combines type and id, so each title gets its own view model instance within
    // the owner's store, and returning to the same title reuses it.
    val key = "details-$type-$id"
    // The factory only runs when the owner's store has no instance under the key yet. catId
    // reaches the constructor but is not part of the key, so it plays no part in which instance is
    // reused.
    val factory = viewModelFactory {
        initializer { DetailsViewModel(app.contentRepository, app.sessionStore, app.tmdbRepository, type, id, catId) }
    }
    // Without a ViewModelStoreOwner in composition there is nowhere to store the view model, so
    // the screen fails immediately instead of creating an orphan instance.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // The owner's default creation extras are forwarded when it offers them, and otherwise empty
    // extras are used, so the explicit owner behaves like the default viewModel() lookup.
    val vm: DetailsViewModel = viewModel(
        key = key,
        factory = factory,
        viewModelStoreOwner = owner,
        extras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    )

    // Móvil: layout vertical tipo streaming. TV: hero + datos a la izquierda.
    if (deviceType == DeviceType.MOBILE) {
        // The mobile layout is self-contained, and the return keeps any of the TV tree below from
        // being composed as well.
        MobileDetails(type, vm, navController)
        return
    }

    // ========================= Layout TV =========================
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NovaDark)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down is handled, so each press calls next or prev once. Returning true
                // consumes the left and right arrows, while every other key, and every key-up,
                // returns false and keeps its usual handling.
                when (e.key) {
                    Key.DirectionRight -> { vm.next(); true }
                    Key.DirectionLeft  -> { vm.prev(); true }
                    else -> false
                }
            }
    ) {
        // Fondo: backdrop del título o, si no hay, el póster atenuado.
        if (vm.backdrop.isNotBlank()) {
            AsyncImage(vm.backdrop, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (vm.poster.isNotBlank()) {
            AsyncImage(vm.poster, null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, alpha = 0.50f)
        }
        // Velo oscuro semitransparente sobre la imagen.
        Box(Modifier.fillMaxSize().background(Color(0x9E0B0E13)))
        // Degradado lateral + inferior hacia el color de fondo.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Color(0xF20B0E13), 0.55f to Color(0x8C0B0E13), 1f to Color(0x000B0E13)
                )
            )
        )
        // This gradient is transparent down to 55% of the height and then darkens toward the
        // bottom edge, so it covers only the lower part of the image.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.55f to Color(0x000B0E13), 1f to Color(0xF20B0E13))
            )
        )

        // While loading, only the spinner replaces the poster and data block; the background image
        // and overlays above are still drawn.
        if (vm.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = brandColor("accent", Color(0xFF00A8E1)))
        } else {
            // Póster arriba a la derecha, con sombra y borde fino.
            if (vm.poster.isNotBlank()) {
                // The shadow is applied before the clip so it is drawn outside the rounded shape,
                // and the border comes after the clip so it follows the same corners.
                AsyncImage(
                    vm.poster, null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 95.dp, end = 50.dp)
                        .size(210.dp, 300.dp)
                        .shadow(20.dp, RoundedCornerShape(8.dp))
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Color(0x59FFFFFF), RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }

            // Bloque de datos a la izquierda.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 60.dp, top = 66.dp, end = 40.dp, bottom = 28.dp)
            ) {
                // Título (para series lleva el “| N Temporadas”).
                // Ancho acotado + elipsis en una sola línea.
                Text(
                    if (type == "series" && vm.seasons.isNotEmpty())
                        "${vm.title} | ${vm.seasons.size} ${if (vm.seasons.size == 1) "Temporada" else "Temporadas"}"
                    else vm.title,
                    color = brandColor("text", Color.White), fontSize = 26.sp,
                    fontFamily = LatoBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(440.dp)
                )

                Spacer(Modifier.height(14.dp))

                // Estrellas + fila de metadatos.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // ratingText is expected as "★ " followed by a number; if the number does not
                    // parse, v is 0. For example, "★ 7.4" gives v = 7.4, and halving it gives 3.7
                    // on a five-star scale.
                    val v = vm.ratingText.removePrefix("★ ").toFloatOrNull() ?: 0f
                    val rating = (v / 2f).coerceIn(0f, 5f)
                    // The fill count truncates: a rating of 3.7 lights 3 stars, and v = 9.8 gives
                    // 4.9, which lights 4. Values above 10 are clamped to 5, and v = 0 lights
                    // none.
                    for (i in 0 until 5) {
                        Icon(Icons.Filled.Star, null, modifier = Modifier.size(13.dp),
                            tint = if (i < rating.toInt()) brandColor("live", Color(0xFFF6D400)) else Color(0x40FFFFFF))
                        Spacer(Modifier.width(3.dp))
                    }
                    Spacer(Modifier.width(14.dp))
                    // The metadata parts are joined only if present. For example, v = 7.4, year
                    // "2021" and duration "127" give "7.4  |  2021  |  2h 7m". The rating is left
                    // out when v is 0, and an empty list shows no text at all.
                    val meta = buildList {
                        if (v > 0) add(vm.ratingText.removePrefix("★ "))
                        if (vm.year.isNotBlank()) add(vm.year)
                        prettyDuration(vm.duration).takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString("  |  ")
                    if (meta.isNotBlank()) Text(meta, color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoBold)
                }

                Spacer(Modifier.height(22.dp))

                // Botones: "Ver"/"Reproducir" + "Episodios" en series.
                Column(
                    modifier = Modifier.width(220.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Only the exact type "movies" gets the movie buttons; any other type string
                    // is treated as a series.
                    if (type == "movies") {
                        // Continuar viendo: con al menos 5 s de progreso, reanuda.
                        val hasResume = vm.resumeMs >= 5_000L
                        // The label switches to resume once at least 5000 ms of progress is
                        // stored, and the same player route is opened in either case.
                        DetailButton(Icons.Outlined.PlayCircleOutline, if (hasResume) "Reanudar" else "Ver") {
                            // The player id is read from vm.currentId rather than the screen's id
                            // parameter, along with the movie's extension.
                            navController.navigate(Routes.player(
                                type = "vod",
                                id = vm.currentId,
                                ext = vm.movieExt
                            ))
                        }
                    } else {
                        DetailButton(
                            Icons.Outlined.PlayCircleOutline,
                            if (vm.resumeEpisode != null) "Reanudar episodio ${vm.resumeEpisode?.number}" else "Reproducir"
                        ) {
                            // Playback starts from the resume episode if one exists, otherwise
                            // from the first listed episode. With neither, the click does nothing.
                            val ep = vm.resumeEpisode ?: vm.episodes.firstOrNull()
                            if (ep != null) navController.navigate(
                                Routes.player(
                                    type = "episode",
                                    id = ep.id,
                                    ext = ep.ext,
                                    series = vm.currentId
                                )
                            )
                        }
                        DetailButton(Icons.AutoMirrored.Outlined.FormatListBulleted, "Episodios") {
                            // The episodes route is built as a raw string from currentId, unlike
                            // the player routes, which go through Routes.player.
                            navController.navigate("episodes/${vm.currentId}")
                        }
                    }
                    // The icon and label are picked from vm.inMyList on each composition, and the
                    // click only calls toggleMyList.
                    DetailButton(if (vm.inMyList) Icons.Filled.Check else Icons.Filled.Add, if (vm.inMyList) "En mi lista" else "Mi lista") {
                        vm.toggleMyList()
                    }
                }

                Spacer(Modifier.height(11.dp))

                // Género, director y descripción (sinopsis, máx 4 líneas).
                if (vm.genre.isNotBlank()) {
                    Text(vm.genre, color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular)
                    Spacer(Modifier.height(5.dp))
                }
                // The "Director:" line shows only when the item names a director.
                if (vm.director.isNotBlank()) {
                    Text(
                        "Director: ${vm.director}", color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.width(430.dp)
                    )
                    Spacer(Modifier.height(5.dp))
                }
                if (vm.plot.isNotBlank()) {
                    Text(
                        vm.plot, color = brandColor("muted", Color(0xFFC9D1DE)), fontSize = 13.sp, lineHeight = 22.sp,
                        maxLines = 4, overflow = TextOverflow.Ellipsis,
                        fontFamily = LatoRegular, modifier = Modifier.width(430.dp)
                    )
                }

                Spacer(Modifier.height(14.dp))
                // Separador antes del reparto.
                HorizontalDivider(color = Color(0x14FFFFFF), modifier = Modifier.width(430.dp))
                Spacer(Modifier.height(11.dp))
                // A row of cast members takes priority. The plain "Reparto:" text, limited to two
                // lines, appears only when that list is empty and the cast string is not blank.
                if (vm.castMembers.isNotEmpty()) {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(21.dp)
                    ) {
                        // Items are keyed by actor name, and each item's position is found with
                        // indexOf on the same list before being passed to castMemberItem.
                        items(vm.castMembers, key = { it.name }) { actor ->
                            castMemberItem(vm.castMembers, vm.castMembers.indexOf(actor))
                        }
                    }
                } else if (vm.cast.isNotBlank()) {
                    Text(
                        "Reparto: ${vm.cast}", color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 13.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.width(430.dp)
                    )
                }
            }
        }
    }
}

/** Botón full-width, redondeado; en foco se rellena con el color de acento. */
@Composable
private fun DetailButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Focus is tracked in remembered local state, so each button keeps its own highlight across
    // recompositions.
    val focused = remember { mutableStateOf(false) }
    // The clip comes before the background so the focus fill is rounded. The border is added only
    // when the button is unfocused. onFocusChanged sits before clickable so it observes the focus
    // target that clickable creates, and the padding comes last so the click area covers the full
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(if (focused.value) brandColor("focus", NovaAccent) else Color.Transparent)
            .then(if (!focused.value) Modifier.border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(17.dp)) else Modifier)
            .onFocusChanged { focused.value = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When the button is focused, the icon and text switch to the focusText color to stay
        // readable on the accent fill.
        Icon(icon, null, modifier = Modifier.size(19.dp), tint = if (focused.value) brandColor("focusText", Color.Black) else brandColor("text", Color.White))
        Spacer(Modifier.width(10.dp))
        Text(
            label, color = if (focused.value) brandColor("focusText", Color.Black) else brandColor("text", Color.White),
            fontSize = 14.sp, fontFamily = LatoBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

// ========================= Layout MÓVIL =========================
@Composable
private fun MobileDetails(type: String, vm: DetailsViewModel, navController: NavController) {
    // Zoom sutil (ken-burns) en el backdrop.
    val inf = rememberInfiniteTransition(label = "detailsZoom")
    // The scale goes linearly from 1 to 1.18 over 12000 ms and then back, so one full zoom cycle
    // takes 24 seconds and repeats indefinitely.
    val zoom by inf.animateFloat(1f, 1.18f,
        infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Reverse), label = "detailsScale")

    Box(Modifier.fillMaxSize().background(NovaDark)) {
        if (vm.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = brandColor("accent", Color(0xFF00A8E1)))
            // The return exits only the Box content, so while loading the screen shows just the
            // background and the spinner.
            return@Box
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ---- Backdrop con zoom + degradado + volver ----
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clipToBounds()) {
                // Unlike on TV, a poster used as the fallback here is not dimmed; when both images
                // are blank, only the gradient and the back button are drawn.
                val bd = if (vm.backdrop.isNotBlank()) vm.backdrop else vm.poster
                if (bd.isNotBlank()) {
                    AsyncImage(bd, null,
                        modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = zoom; scaleY = zoom },
                        contentScale = ContentScale.Crop)
                }
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(0.4f to Color(0x000B0E13), 1f to NovaDark)))
                // The back control is a 40 dp circle whose inner 8 dp padding leaves 24 dp for the
                // arrow, and the status bar padding keeps it below the system bar.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver",
                    tint = brandColor("text", Color.White),
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp)
                        .size(40.dp).clip(RoundedCornerShape(20.dp)).background(Color(0x66000000))
                        .clickable { navController.popBackStack() }.padding(8.dp))
            }

            // The negative offsets on the rows below move them up over the backdrop without
            // changing their measured size, so the content after them keeps its normal spacing.
            Column(Modifier.padding(horizontal = 20.dp)) {
                // ---- Póster (volado a la izquierda) + título ----
                Row(Modifier.offset(y = (-40).dp)) {
                    if (vm.poster.isNotBlank()) {
                        AsyncImage(vm.poster, null,
                            modifier = Modifier.size(100.dp, 150.dp)
                                .shadow(12.dp, RoundedCornerShape(10.dp))
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop)
                    }
                    Spacer(Modifier.width(14.dp))
                    // The poster row is raised by 40 dp, and the 52 dp top padding places the
                    // title 12 dp below the bottom edge of the backdrop, beside the overlapping
                    // poster.
                    Column(Modifier.padding(top = 52.dp)) {
                        Text(vm.title, color = brandColor("text", Color.White), fontSize = 19.sp,
                            fontFamily = LatoBold, lineHeight = 23.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }

                // ---- Estrellas + meta ----
                Row(Modifier.offset(y = (-30).dp), verticalAlignment = Alignment.CenterVertically) {
                    // The stars and metadata follow the same rules as the TV layout, but with
                    // larger stars and "·" as the separator.
                    val v = vm.ratingText.removePrefix("★ ").toFloatOrNull() ?: 0f
                    val rating = (v / 2f).coerceIn(0f, 5f)
                    for (i in 0 until 5) {
                        Icon(Icons.Filled.Star, null, modifier = Modifier.size(15.dp),
                            tint = if (i < rating.toInt()) brandColor("live", Color(0xFFF6D400)) else Color(0x40FFFFFF))
                        Spacer(Modifier.width(2.dp))
                    }
                    Spacer(Modifier.width(10.dp))
                    val meta = buildList {
                        if (v > 0) add(vm.ratingText.removePrefix("★ "))
                        if (vm.year.isNotBlank()) add(vm.year)
                        prettyDuration(vm.duration).takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString("  ·  ")
                    if (meta.isNotBlank()) Text(meta, color = NovaTextDim, fontSize = 12.sp, fontFamily = LatoBold)
                }

                // ---- Botón principal ----
                if (type == "movies") {
                    val hasResume = vm.resumeMs >= 5_000L
                    MobileDetailButton(Icons.Outlined.PlayCircleOutline,
                        if (hasResume) "Reanudar" else "Ver", true) {
                        navController.navigate(Routes.player("vod", vm.currentId, ext = vm.movieExt))
                    }
                } else {
                    // As on TV, the resume episode is tried first and then the first episode, and
                    // nothing happens if both are missing.
                    MobileDetailButton(Icons.Outlined.PlayCircleOutline,
                        if (vm.resumeEpisode != null) "Reanudar episodio ${vm.resumeEpisode?.number}" else "Reproducir",
                        true) {
                        (vm.resumeEpisode ?: vm.episodes.firstOrNull())?.let { ep ->
                            navController.navigate(Routes.player("episode", ep.id, ext = ep.ext, series = vm.currentId))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    MobileDetailButton(Icons.AutoMirrored.Outlined.FormatListBulleted, "Episodios", false) {
                        navController.navigate("episodes/${vm.currentId}")
                    }
                }
                Spacer(Modifier.height(18.dp))

                // ---- Género + descripción ----
                if (vm.genre.isNotBlank()) {
                    Text(vm.genre, color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular)
                    Spacer(Modifier.height(6.dp))
                }
                // Same condition as on TV.
                if (vm.director.isNotBlank()) {
                    Text("Director: ${vm.director}", color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(6.dp))
                }
                if (vm.plot.isNotBlank()) {
                    Text(vm.plot, color = brandColor("muted", Color(0xFFC9D1DE)), fontSize = 14.sp, lineHeight = 21.sp,
                        fontFamily = LatoRegular)
                }
                Spacer(Modifier.height(18.dp))

                // Unlike the TV layout, the mobile layout has no fallback to the plain cast
                // string, so the section is skipped when castMembers is empty.
                if (vm.castMembers.isNotEmpty()) {
                    Text("REPARTO", color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 11.sp, fontFamily = LatoBold, letterSpacing = 1.sp)
                    Spacer(Modifier.height(10.dp))
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        items(vm.castMembers, key = { it.name }) { actor ->
                            castMemberItem(vm.castMembers, vm.castMembers.indexOf(actor))
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/** Botón táctil móvil: ancho completo, alto cómodo. */
@Composable
private fun MobileDetailButton(icon: ImageVector, label: String, primary: Boolean, onClick: () -> Unit) {
    // The primary style fills the button with the accent color and uses buttonText for its
    // content, while a secondary button gets a faint translucent fill instead.
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(if (primary) NovaAccent else Color(0x1AFFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = if (primary) brandColor("buttonText", Color.White) else brandColor("text", Color.White), modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = if (primary) brandColor("buttonText", Color.White) else brandColor("text", Color.White), fontSize = 15.sp, fontFamily = LatoBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The call passes the item list to DetailsItemContent and invokes the result with this
 * LazyItemScope and the index, so both layouts' cast rows share the same item rendering.
 */
@Composable
internal fun LazyItemScope.castMemberItem(items: List<CastMember>, index: Int) = DetailsItemContent(items)(this, index)
