/*
 * Shows the user's saved list, read from the app's session store, as a grid of poster cards on a
 * TV-style screen. The list is collected from the `myList` flow, so the grid redraws whenever the
 * store changes. An empty list shows a message instead of the grid. Each card keeps its own focus
 * flag: focus highlights the card and reveals a close button, which toggles the item in the store
 * on a coroutine. Clicking a card picks a navigation route from the item's type.
 */
package com.dalnetec.isptv.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.brandColor
import kotlinx.coroutines.launch

@Composable
fun MyListScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast needs the application object to be an `App`; any other `Application` type throws
    // `ClassCastException` here.
    val app = context.applicationContext as App
    // Before the flow's first emission the list is empty, so the empty-list message can flash
    // briefly before the grid appears.
    val list by app.sessionStore.myList.collectAsState(initial = emptyList())
    // The scope belongs to this composition, so a pending toggle is cancelled if the screen leaves
    // the composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .fillMaxSize()
            .background(brandColor("background", Color(0xFF0B0E13)))
    ) {
        Text(
            text = "MI LISTA",
            color = brandColor("accent", Color(0xFF00A8E1)),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp, top = 18.dp, bottom = 8.dp)
        )
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Tu lista está vacía.\nAgrega películas o series desde sus detalles.",
                    color = brandColor("muted", Color(0xFF8A93A5))
                )
            }
            // Returning from the `Column` lambda skips the grid, leaving only the title and the
            // message.
            return@Column
        }
        // The column count follows the width: 928dp of usable width plus 12dp spacing, divided by
        // 142dp per column (130 + 12), gives 6.5, so 6 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 130.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The key joins type and id, so a movie and a series sharing an id stay separate; a
            // repeated type-id pair would make the lazy grid throw on duplicate keys.
            items(list, key = { "${it.type}-${it.id}" }) { item ->
                val focused = remember { mutableStateOf(false) }
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (focused.value) Color(0x33FFFFFF)
                            else Color.Transparent
                        )
                        .onFocusChanged { focused.value = it.hasFocus }
                        .clickable {
                                // Only "live" and "movie" are matched; every other type value,
                                // including unknown ones, opens the series details route.
                                when (item.type) {
                                    "live" -> navController.navigate(Routes.player("live", item.id))
                                    "movie" -> navController.navigate("details/movies/${item.id}")
                                    else -> navController.navigate("details/series/${item.id}")
                                }
                            }
                        .padding(4.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF1A2130))
                    ) {
                        // With a blank icon, the dark background box is left as a placeholder.
                        if (item.icon.isNotBlank()) {
                            AsyncImage(
                                model = item.icon,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // Quitar de mi lista (visible solo con foco, arriba a la derecha)
                        if (focused.value) {
                            // After the toggle, the card leaves the grid once `myList` emits a
                            // list without this item.
                            IconButton(
                                onClick = {
                                    scope.launch { app.sessionStore.toggleMyList(item) }
                                },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .background(
                                        Color(0x99000000),
                                        RoundedCornerShape(bottomStart = 8.dp)
                                    )
                            ) { Icon(Icons.Filled.Close, contentDescription = "Quitar de mi lista", tint = brandColor("text", Color.White)) }
                        }
                    }
                    Text(
                        item.name,
                        color = brandColor("text", if (focused.value) Color.White else Color(0xFFCCCCCC)),
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }
        }
    }
}
