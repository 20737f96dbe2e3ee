/*
 * Renders the search screen: a text field bound to SearchViewModel's query, and below it a lazy
 * list of matching live channels, movies and series, with a no-results message. The view model is
 * built from the App's home, content and branding repositories, and the screen only reads its
 * query, three result lists and nothingFound flag, sending each edit back through onQueryChange.
 * Choosing a channel opens the player route, and choosing a poster opens a details route built
 * from the item's id. Every color comes from brandColor or brandSurface with a hard-coded fallback
 * for its key.
 */
package com.dalnetec.isptv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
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
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface

/** Búsqueda de canales en vivo, películas y series. */
@Composable
fun SearchScreen(navController: NavController) {
    // The cast throws ClassCastException if the application class is not App, because the
    // repositories are read straight from it.
    val app = LocalContext.current.applicationContext as App
    // viewModel returns the existing instance for the current ViewModelStoreOwner, so the
    // initializer runs only when that owner has no SearchViewModel yet; recompositions reuse it.
    val model: SearchViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SearchViewModel(app.homeRepository, app.contentRepository, app.brandingRepository) }
        },
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .padding(24.dp),
    ) {
        // Typing goes only through model::onQueryChange, and the field shows whatever model.query
        // holds afterwards, so the model decides what text stays visible.
        OutlinedTextField(
            value = model.query,
            onValueChange = model::onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar canales, películas, series...") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = brandColor("guideSearch", Color.White),
                unfocusedTextColor = brandColor("guideSearch", Color.White),
                focusedContainerColor = brandColor("input", Color(0xFF1B212C)),
                unfocusedContainerColor = brandColor("input", Color(0xFF1B212C)),
                cursorColor = brandColor("guideSearch", Color.White),
                focusedBorderColor = brandColor("focus", Color(0xFFE9EDF2)),
                unfocusedBorderColor = brandColor("border", Color(0xFF2A3344)),
                focusedLabelColor = brandColor("guideSearch", Color.White),
                unfocusedLabelColor = brandColor("guideSearch", Color(0xFF8A93A5)),
            ),
        )
        Spacer(Modifier.height(18.dp))

        // Sections come in the fixed order channels, movies, series, and an empty list drops its
        // section together with its title.
        LazyColumn {
            if (model.liveResults.isNotEmpty()) {
                item { SectionTitle("Canales") }
                // Each channel is its own list item, keyed by its id with a "live-" prefix;
                // LazyColumn requires unique keys, so two channels with the same id would throw.
                items(model.liveResults, key = { "live-${it.id}" }) { channel ->
                    LiveResultRow(channel) { navController.navigate(Routes.player("live", channel.id)) }
                }
            }
            if (model.movieResults.isNotEmpty()) {
                item { SectionTitle("Películas") }
                // All movies sit in one horizontally scrolling item, unlike channels. The route is
                // built by hand as "details/movies/<id>" rather than through Routes.
                item { PosterRow(model.movieResults) { navController.navigate("details/movies/${it.id}") } }
            }
            if (model.seriesResults.isNotEmpty()) {
                item { SectionTitle("Series") }
                // Series use the same poster row as movies and differ only in the
                // "details/series/" route prefix.
                item { PosterRow(model.seriesResults) { navController.navigate("details/series/${it.id}") } }
            }
            // The message needs both a query of at least two characters and nothingFound. For
            // example, the query "a" never shows it, even when nothingFound is true.
            if (model.query.length >= 2 && model.nothingFound) {
                item {
                    Text(
                        "Sin resultados para \"${model.query}\"",
                        modifier = Modifier.padding(top = 24.dp),
                        color = brandColor("muted", Color(0xFF8A93A5)),
                    )
                }
            }
        }
    }
}

/**
 * Shared heading for the three result sections, in the brand accent color.
 */
@Composable
private fun SectionTitle(text: String) = Text(
    text, modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
    color = brandColor("accent", Color(0xFF00A8E1)), fontSize = 14.sp, fontWeight = FontWeight.Bold,
)

/**
 * Resultado de canal en vivo con el estilo de la guía: píldora oscura
 * esquinada y logo pequeño sin recuadro.
 */
@Composable
private fun LiveResultRow(channel: LiveChannel, onClick: () -> Unit) {
    // Focus is held per row and switches both the pill background and the name color, so a focused
    // row shows dark text on a light pill.
    var focused by remember { mutableStateOf(false) }
    val bg = if (focused) brandColor("focus", Color(0xFFE9EDF2)) else brandSurface("card", Color(0xFF161B24))
    // Modifier order matters here. The outer vertical padding leaves a gap outside the rounded
    // clip, clip comes before background so the pill is rounded, and onFocusChanged sits before
    // clickable so it sees the focus that clickable provides.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed 56×34 box keeps every name at the same indent even when the icon is blank and
        // no image is requested.
        Box(Modifier.size(56.dp, 34.dp), contentAlignment = Alignment.TopStart) {
            if (channel.icon.isNotBlank()) {
                AsyncImage(model = channel.icon, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            channel.name,
            color = if (focused) brandColor("guideChannelSelected", Color.Black)
                    else brandColor("guideChannel", Color.White),
            fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun PosterRow(list: List<CatalogItem>, onClick: (CatalogItem) -> Unit) {
    LazyRow {
        // Items are keyed by id. As with channels, duplicate ids in the list would make LazyRow
        // throw.
        items(list, key = { it.id }) { item ->
            var focused by remember { mutableStateOf(false) }
            // Focus state lives inside each item's composition, so it follows the item by key when
            // the list changes.
            Column(
                modifier = Modifier
                    .width(120.dp)
                    .padding(end = 10.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (focused) brandColor("focus", Color(0xFFE9EDF2)) else brandSurface("card", Color(0xFF161B24)))
                    .onFocusChanged { focused = it.isFocused }
                    .clickable { onClick(item) }
                    .padding(4.dp),
            ) {
                val posterShape = RoundedCornerShape(6.dp)
                // The 160dp box keeps its card-colored background behind a cropped poster, and it
                // still shows as a placeholder when the icon is blank.
                Box(
                    modifier = Modifier
                        .fillMaxWidth().height(160.dp)
                        .clip(posterShape)
                        .background(brandSurface("card", Color(0xFF161B24))),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (item.icon.isNotBlank()) {
                        AsyncImage(model = item.icon, contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop)
                    }
                }
                // Titles wrap to at most two lines inside the 120dp column before being cut with
                // an ellipsis.
                Text(
                    item.name, modifier = Modifier.padding(top = 4.dp),
                    color = if (focused) brandColor("focusText", Color.Black) else brandColor("text", Color.White),
                    fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
