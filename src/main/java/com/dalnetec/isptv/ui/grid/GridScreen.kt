/*
 * Renders the movie or series catalogue. At the top is a title with a search field, then a row of
 * category chips. Below them the body shows a spinner, an error with a retry button, or the items
 * of GridViewModel.visibleItems. The view model is keyed by type, so movies and series keep
 * separate query, category and item state. On TV the body is a fixed five-column grid of focusable
 * cells built by GridItemCell, each with its own focus requester; other devices get an adaptive
 * grid filled by GridItemContent. Item taps go through handleItemClick, which sets a shared flag
 * before launching openGridItem, so only one open runs at a time.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Columnas del grid en TV. */
private const val TV_COLUMNS = 5

/**
 * Grid de películas o series (`type` = movies | series): chips de categoría con
 * "Continuar viendo" y "Todas", búsqueda dentro del grid y reintento si falla la carga.
 * TV usa [PosterCard]; móvil, [MobilePosterCard].
 */
@Composable
fun GridScreen(type: String, deviceType: DeviceType, navController: NavController) {
    // The application context is cast to App to reach the shared repositories and the session
    // store; a different Application class would make this cast throw.
    val app = LocalContext.current.applicationContext as App
    // Without the type in the key, the second grid type shown by the same owner would get back the
    // first type's view model.
    val vm: GridViewModel = viewModel(
        key = "grid-$type",
        factory = viewModelFactory {
            initializer { GridViewModel(app.contentRepository, app.brandingRepository, app.sessionStore, type) }
        },
    )
    val scope = rememberCoroutineScope()
    // Set while a tapped item is being opened, so a second tap in the meantime is ignored.
    val openingItem = remember { mutableStateOf(false) }
    // Remembered on its inputs, so every cell receives the same lambda across recompositions and
    // the TV cells' own remember keys stay valid.
    val openItem: (CatalogItem) -> Unit = remember(vm, scope, type, app, navController) {
        GridItemClickHandler(vm, scope, openingItem, type, app, navController)
    }
    val contentText = brandColor("text", Color.White)
    val searchFieldFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // Every layout choice below (padding, widths, sizes, focus requests) depends on this flag.
    val tv = deviceType == DeviceType.TV

    Column(
        Modifier
            .fillMaxSize()
            .background(brandColor("background", Color(0xFF0B0E13)))
            .padding(horizontal = if (tv) 40.dp else 12.dp, vertical = if (tv) 24.dp else 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (type == "movies") "Películas" else "Series",
                color = contentText, fontSize = if (tv) 24.sp else 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The query lives in the view model, so the text survives recomposition. Its change
            // handler is remembered per model so the field gets a stable instance.
            BasicTextField(
                value = vm.query,
                onValueChange = remember(vm) { GridQueryChange(vm) },
                singleLine = true,
                textStyle = TextStyle(color = contentText, fontSize = 14.sp),
                cursorBrush = SolidColor(contentText),
                modifier = Modifier
                    .width(if (tv) 280.dp else 160.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(brandColor("input", Color(0xFF1A2130)))
                    .focusRequester(searchFieldFocus)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                decorationBox = { inner -> GridSearchPlaceholder(vm)(inner) },
            )
        }
        Spacer(Modifier.height(12.dp))
        // CategoryChipItem receives both the list and the model, so chip taps can change the
        // selection that visibleItems filters by.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CategoryChipItem(vm.categories, vm)
        }
        Spacer(Modifier.height(14.dp))

        Box(Modifier.fillMaxSize()) {
            // The branches are checked in order: loading wins over an error, and an error wins
            // over content. A stale error message therefore stays hidden while a reload runs.
            when {
                vm.loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = brandColor("accent", Color(0xFF00A8E1)),
                )
                vm.errorMsg.isNotBlank() -> {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(vm.errorMsg, color = contentText, fontSize = 15.sp)
                        Spacer(Modifier.height(14.dp))
                        // This focus state lives only inside the error branch, so it starts as
                        // false each time the error view appears.
                        var focused by remember { mutableStateOf(false) }
                        Text(
                            "Reintentar",
                            color = if (focused) brandColor("focusText", Color.Black) else contentText,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .background(if (focused) brandColor("focus", Color(0xFFE9EDF2)) else brandColor("accent", Color(0xFF00A8E1)))
                                .focusRequester(retryFocus)
                                .onFocusChanged { focused = it.isFocused }
                                .clickable(onClick = remember(vm) { RetryAction(vm) })
                                .padding(horizontal = 22.dp, vertical = 9.dp),
                        )
                        // The effect is keyed on Unit but sits inside the error branch. It
                        // therefore runs again each time the branch enters composition, moving TV
                        // focus to Reintentar after every failed load.
                        if (tv) LaunchedEffect(Unit, block = RetryFocusRequest(retryFocus))
                    }
                }
                tv -> {
                    val items = vm.visibleItems
                    // One FocusRequester per visible item, rebuilt whenever the list instance
                    // changes. It is handed to GridItemCell together with the column count.
                    val itemFrs = remember(items) { List(items.size) { FocusRequester() } }
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(TV_COLUMNS),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // Keys are item ids, and a lazy grid rejects duplicate keys, so ids must
                        // be unique within visibleItems.
                        items(items.size, key = { i -> items[i].id }) { index ->
                            remember(items, itemFrs, contentText, openItem) {
                                // 230 dp is the fixed TV cell height; PosterCard gives the image
                                // whatever height the name line leaves over.
                                GridItemCell(items, itemFrs, TV_COLUMNS, contentText, 230.dp, openItem)
                            }(this, index)
                        }
                    }
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(105.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // On mobile the cells carry no focus requesters or key handling.
                    GridItemContent(vm.visibleItems, contentText, openItem)
                }
            }
        }
    }
    // The search field takes the first focus on TV.
    if (tv) LaunchedEffect(Unit, block = SearchFocusRequest(searchFieldFocus))
}

/**
 * Póster de TV: enfocable, con borde de foco; OK lo abre. Izquierda ejecuta [onLeft] cuando lo
 * hay (pasa al ítem anterior); si no, la tecla sigue su camino.
 */
@Composable
internal fun PosterCard(
    item: CatalogItem,
    contentText: Color,
    cellHeight: Dp,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
    onLeft: (() -> Unit)?,
) {
    // Drives the background, the border and the text colour, so the card repaints whenever focus
    // enters or leaves it.
    var focused by remember { mutableStateOf(false) }
    // The focus requester, key handler and focus observer come before clickable, whose focus
    // target they act on. The background and border are chosen from focused on each recomposition.
    Column(
        Modifier
            .fillMaxWidth()
            .height(cellHeight)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onKeyEvent { e ->
                if (onLeft != null && e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft) {
                    // Only KeyDown is consumed, so the matching KeyUp still travels on to the
                    // other handlers.
                    onLeft(); true
                } else false
            }
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) brandColor("focus", Color(0xFFE9EDF2)) else brandSurface("card", Color(0xFF161B24)))
            .then(if (focused) Modifier.border(2.dp, brandColor("accent", Color(0xFF00A8E1)), RoundedCornerShape(8.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(4.dp),
    ) {
        // weight(1f) gives the image the cell height minus the padding and the one-line name.
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(6.dp))
                .background(brandSurface("card", Color(0xFF161B24))),
        ) {
            // A blank icon leaves the card-coloured box empty instead of starting an image
            // request.
            if (item.icon.isNotBlank()) {
                AsyncImage(model = item.icon, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Text(
            item.name, modifier = Modifier.padding(top = 4.dp),
            color = if (focused) brandColor("focusText", Color.Black) else contentText,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Póster táctil de móvil: imagen 2:3 y el nombre debajo. */
@Composable
internal fun MobilePosterCard(item: CatalogItem, contentText: Color, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // The image height follows the cell width at 2:3. Example: a cell 120 dp wide gets an
        // image 180 dp tall.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))
                .background(brandSurface("card", Color(0xFF161B24))),
        ) {
            if (item.icon.isNotBlank()) {
                AsyncImage(model = item.icon, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        // Names may take two lines here, against one on the fixed-height TV card.
        Text(
            item.name, modifier = Modifier.padding(top = 4.dp),
            color = contentText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Opens [item] from the selected category, once: taps while another item is opening are
 * ignored, and [openGridItem] clears the flag when done.
 */
internal fun handleItemClick(
    model: GridViewModel,
    scope: CoroutineScope,
    openingItem: MutableState<Boolean>,
    type: String,
    app: App,
    controller: NavController,
    item: CatalogItem,
) {
    // A tap that arrives while an open is running returns here and does nothing.
    if (openingItem.value) return
    // Set synchronously before the coroutine starts, so a second tap in the same frame already
    // sees it.
    openingItem.value = true
    // The selected category id is read now, at tap time, not when the coroutine runs. The
    // coroutine belongs to the screen's remembered scope and is cancelled when GridScreen leaves
    // composition.
    scope.launch { openGridItem(type, item, model.selectedCatId, app, controller, openingItem) }
}
