/*
 * Renders a sports screen with a header, a horizontal row of league tabs and a vertical list of
 * match cards. SportsScreen gets a SportsViewModel built on the app's brandingRepository and reads
 * its tabs, selectedLeagueId, loading flag and events; tab clicks go back through selectLeague.
 * Each event goes to EventCard, which places a home TeamCell, a fixed centre column for score or
 * time, and an away TeamCell. Colours come from vm.cfg first, then from branding lookups with
 * hard-coded fallbacks. Focus is tracked separately for each tab and each card, and it swaps their
 * background and text colours.
 */
package com.dalnetec.isptv.ui.sports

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.sports.SportsEvent
import com.dalnetec.isptv.data.sports.SportsRepository
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface
import com.dalnetec.isptv.ui.theme.panelColor

@Composable
fun SportsScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not an App.
    val app = context.applicationContext as App
    // viewModel keeps one instance per ViewModelStoreOwner, so this initializer runs only when no
    // instance exists yet. Recompositions reuse the same view model.
    val vm: SportsViewModel = viewModel(factory = viewModelFactory {
        initializer {
            SportsViewModel(SportsRepository(app.brandingRepository), app.brandingRepository)
        }
    })
    val cfg = vm.cfg
    // A blank sportsTitleColor becomes the white hex string, so panelColor never receives an empty
    // value.
    val titleColor = panelColor(cfg.sportsTitleColor.ifBlank { "#FFFFFF" }, brandColor("text", Color.White))
    val focusColor = panelColor(cfg.sportsFocusColor.ifBlank { "#E9EDF2" }, brandColor("focus", Color(0xFFE9EDF2)))

    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
        // Header
        Text("DEPORTES",
            modifier = Modifier.padding(start = 24.dp, top = 18.dp, bottom = 10.dp),
            color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        // League tabs
        LazyRow(modifier = Modifier.padding(horizontal = 20.dp)) {
            // Keying by leagueId keeps each tab's remembered focus flag with its league when the
            // list changes. LazyRow requires these keys to be unique and throws on duplicates.
            items(vm.tabs, key = { it.leagueId }) { league ->
                var tabFocused by remember { mutableStateOf(false) }
                val selected = league.leagueId == vm.selectedLeagueId
                // The background is chosen in priority order: a focused tab wins over the selected
                // tab, which wins over the default panel. Because clip comes before background,
                // the fill is rounded. Because padding comes after clickable, the padded area is
                // part of the click target.
                Row(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (tabFocused) focusColor
                            else if (selected) brandSurface("card", Color(0xFF161B24))
                            else brandSurface("panel", Color(0xFF10141B))
                        )
                        .onFocusChanged { tabFocused = it.isFocused }
                        .clickable { vm.selectLeague(league.leagueId) }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spacer is inside the check, so a tab with a blank logo gets no leading
                    // gap.
                    if (league.leagueLogo.isNotBlank()) {
                        AsyncImage(model = league.leagueLogo, contentDescription = null,
                            modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                    }
                    // A focused tab uses the focusText colour so its text stays readable on
                    // focusColor, while bold text marks the selected league.
                    Text(league.leagueName,
                        color = if (tabFocused) brandColor("focusText", Color.Black) else titleColor,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Content
        if (vm.loading) {
            // The spinner is only shown while vm.loading is true. The empty message below is only
            // reached after loading ends.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else if (vm.events.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No hay eventos disponibles", color = brandColor("muted", Color(0xFF8A93A5)))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are indexed without a key, so each card's remembered focus flag follows
                // its list position rather than its event.
                items(vm.events.size) { i ->
                    EventCard(event = vm.events[i], titleColor = titleColor, focusColor = focusColor)
                }
            }
        }
    }
}

@Composable
private fun EventCard(event: SportsEvent, titleColor: Color, focusColor: Color) {
    var focused by remember { mutableStateOf(false) }
    // The check is case-insensitive and matches substrings. For example, "EN VIVO" becomes "en
    // vivo", which contains "vivo", so isLive is true.
    val isLive = event.status.lowercase().let { it.contains("vivo") || it.contains("tiempo") }

    // The clickable modifier makes the card focusable, so D-pad focus can reach it and trigger the
    // focus colours.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) focusColor else brandSurface("card", Color(0xFF161B24)))
            .onFocusChanged { focused = it.isFocused }
            .clickable { }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One text colour is shared by both team cells and the score, so focus inverts the whole
        // card at once.
        val textColor = if (focused) brandColor("focusText", Color.Black) else titleColor
        // Both team cells take weight 1f, so they split the leftover width equally around the
        // fixed 120dp centre column.
        TeamCell(event.homeTeam, event.homeBadge, alignEnd = true, modifier = Modifier.weight(1f), color = textColor)
        Column(modifier = Modifier.width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The score is shown when either side has a score, with a dash for a missing side. For
            // example, homeScore 2 and awayScore null gives "2 : -".
            if (event.homeScore != null || event.awayScore != null) {
                Text("${event.homeScore ?: "-"} : ${event.awayScore ?: "-"}",
                    color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            } else {
                // take(5) shortens "20:45:00" to "20:45" and leaves shorter strings unchanged.
                Text(event.time.take(5), color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // Focus overrides the live colour, so a focused card keeps one text colour throughout.
            Text(event.status,
                color = if (focused) textColor else if (isLive) brandColor("live", Color(0xFFF6D400)) else brandColor("muted", Color(0xFF8A93A5)),
                fontSize = 11.sp,
                fontWeight = if (isLive) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center)
            // A blank date adds no line, which keeps the centre column shorter.
            if (event.date.isNotBlank()) {
                Text(event.date, color = if (focused) textColor else brandColor("muted", Color(0xFF8A93A5)), fontSize = 10.sp)
            }
        }
        TeamCell(event.awayTeam, event.awayBadge, alignEnd = false, modifier = Modifier.weight(1f), color = textColor)
    }
}

/**
 * Places the badge on the side facing the centre column. When alignEnd is true the badge comes
 * after the name (home side); when false it comes before (away side).
 */
@Composable
private fun TeamCell(teamName: String, badge: String, alignEnd: Boolean, modifier: Modifier = Modifier, color: Color = brandColor("text", Color.White)) {
    Row(
        modifier = modifier,
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This check and the one after the name are mutually exclusive on alignEnd, so each cell
        // draws at most one badge.
        if (!alignEnd && badge.isNotBlank()) {
            AsyncImage(model = badge, contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(10.dp))
        }
        // Long team names wrap to two lines and are then cut with an ellipsis, so every card keeps
        // a bounded height.
        Text(teamName, color = color,
            fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 2,
            textAlign = if (alignEnd) TextAlign.End else TextAlign.Start)
        if (alignEnd && badge.isNotBlank()) {
            Spacer(Modifier.width(10.dp))
            AsyncImage(model = badge, contentDescription = null, modifier = Modifier.size(32.dp))
        }
    }
}
