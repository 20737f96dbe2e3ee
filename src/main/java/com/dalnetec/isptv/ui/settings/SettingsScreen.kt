/*
 * Builds the settings screen in Compose from a SettingsViewModel made from the App's repositories.
 * The setting list is rebuilt from the view model's cfg flags, and the chosen setting id is kept
 * in local state. On TV the list and the chosen setting's panel sit side by side. On other devices
 * either the list or one panel fills the screen, and an id that matches no setting means the list.
 * Choosing a hide_* setting opens the matching checklist in the view model and any other choice
 * closes it. A ToLogin event from vm.nav navigates to the login route.
 */
package com.dalnetec.isptv.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.AppIcons
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface

/**
 * Ajustes. En TV, la lista de ajustes a la izquierda y las opciones del elegido a la derecha; en
 * móvil, la lista y, al tocar un ajuste, sus opciones en su lugar (atrás vuelve a la lista).
 */
@Composable
fun SettingsScreen(navController: NavController, deviceType: DeviceType) {
    val context = LocalContext.current
    // The cast requires the application object to be App; any other Application subclass throws
    // ClassCastException here.
    val app = context.applicationContext as App
    // The factory lets viewModel() build the view model with the App's stores. The same instance
    // is returned on later recompositions and configuration changes, so the one-time effects below
    // talk to one object.
    val vm: SettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                SettingsViewModel(app.sessionStore, app.homeRepository, app.contentRepository, app.brandingRepository)
            }
        },
    )
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition. The two loads run one after the other in that coroutine.
    LaunchedEffect(Unit) {
        vm.loadIcon(context)
        vm.loadAccount(context)
    }
    // ── Login navigation collector ────────────────────────────────────────────────
    LaunchedEffect(vm) {
        // collect suspends for the life of the effect. Keying the effect on vm restarts collection
        // only if a different view model instance is supplied.
        vm.nav.collect { value ->
            when (value) {
                // popUpTo HOME with inclusive removes the home entry and everything above it. Back
                // from the login screen therefore cannot return here.
                SettingsNav.ToLogin -> navController.navigate(Routes.LOGIN) {
                    popUpTo(Routes.HOME) { inclusive = true }
                }
            }
        }
    }

    val cfg = vm.cfg
    // Rebuilt on every recomposition, so the three optional entries come and go with cfg. The
    // order here is the order in both layouts, and "player" is always first, which keeps first()
    // below from failing.
    val settingItems = buildList {
        add(SettingItem("player", "Reproductor", Icons.Default.PlayCircle, "Motor con el que se reproducen los canales"))
        add(SettingItem("format", "Formato de transmisión", Icons.Default.Tune, "HLS o MPEG-TS"))
        add(SettingItem("sort", "Orden del contenido", Icons.AutoMirrored.Filled.Sort, "Orden de películas y series"))
        add(SettingItem("margin", "Margen de pantalla", Icons.Default.AspectRatio, "Ajuste para televisores que recortan la imagen"))
        add(SettingItem("hide_live", "Ocultar categorías de TV", Icons.Default.LiveTv, "Categorías de canales en vivo"))
        if (cfg.moviesEnabled) add(SettingItem("hide_movies", "Ocultar categorías de películas", Icons.Default.Movie, "Categorías de películas"))
        if (cfg.seriesEnabled) add(SettingItem("hide_series", "Ocultar categorías de series", Icons.Default.Tv, "Categorías de series"))
        add(SettingItem("pin", "PIN de bloqueo", Icons.Default.Lock, "PIN de 4 dígitos"))
        add(SettingItem("icon", "Icono de la app", Icons.Default.Apps, "Icono que muestra el launcher"))
        add(SettingItem("account", "Mi cuenta", Icons.Default.Person, "Datos de la cuenta"))
        if (cfg.logoutEnabled) add(SettingItem("logout", "Cerrar sesión", Icons.AutoMirrored.Filled.ExitToApp, "Salir de esta cuenta"))
    }
    // TV starts on the first setting; mobile starts on the list.
    var selectedId by remember { mutableStateOf(if (deviceType == DeviceType.TV) settingItems.first().id else "") }
    // All selection changes must go through here to keep the view model's checklist in step with
    // the panel. For example, "hide_movies" calls openChecklist("movies"), while "" or "pin" call
    // closeChecklist().
    val select: (String) -> Unit = { id ->
        selectedId = id
        when (id) {
            "hide_live" -> vm.openChecklist("live")
            "hide_movies" -> vm.openChecklist("movies")
            "hide_series" -> vm.openChecklist("series")
            else -> vm.closeChecklist()
        }
    }

    if (deviceType == DeviceType.TV) {
        // The 0.38 and 0.62 weights split the width left after the 24dp spacer and the outer
        // padding.
        Row(Modifier.fillMaxSize().padding(24.dp)) {
            LazyColumn(
                modifier = Modifier.fillMaxHeight().weight(0.38f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item { Header("AJUSTES") }
                // Keying rows by id keeps each row's remembered focus state with its setting when
                // optional entries appear or vanish.
                items(settingItems, key = { it.id }) { item ->
                    SettingRow(item, selected = item.id == selectedId) { select(item.id) }
                }
            }
            Spacer(Modifier.width(24.dp))
            Column(
                Modifier.fillMaxHeight().weight(0.62f).clip(RoundedCornerShape(12.dp))
                    .background(brandSurface("panel", Color(0xFF10141B))).padding(20.dp),
            ) {
                // If the selected id was dropped from the list because a cfg flag changed, the
                // panel stays empty until another setting is chosen.
                settingItems.firstOrNull { it.id == selectedId }?.let { SettingPanel(it, vm) }
            }
        }
    } else {
        // null when selectedId is "" or names a setting no longer in the list; both cases fall
        // back to the list.
        val current = settingItems.firstOrNull { it.id == selectedId }
        if (current == null) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item { Header("AJUSTES") }
                items(settingItems, key = { it.id }) { item ->
                    SettingRow(item, selected = false) { select(item.id) }
                }
            }
        } else {
            // Composed only while a panel is shown, so system back returns to the list here. While
            // the list shows, back falls through to normal navigation.
            BackHandler { select("") }
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                // Tapping this label does the same as system back: select("") closes any checklist
                // and shows the list.
                Text(
                    "‹ Ajustes", color = brandColor("accent", Color(0xFF00A8E1)), fontSize = 14.sp,
                    modifier = Modifier.clickable { select("") }.padding(vertical = 8.dp),
                )
                SettingPanel(current, vm)
            }
        }
    }
}

/**
 * Accent-coloured bold title placed above the setting list in both layouts.
 */
@Composable
private fun Header(text: String) = Text(
    text, color = brandColor("accent", Color(0xFF00A8E1)), fontSize = 16.sp, fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(bottom = 10.dp),
)

@Composable
private fun SettingRow(item: SettingItem, selected: Boolean, onClick: () -> Unit) {
    // Each row keeps its own focus flag, fed by onFocusChanged, to drive the highlight and the
    // text colours.
    var focused by remember { mutableStateOf(false) }
    val textColor = if (focused) brandColor("focusText", Color.Black) else brandColor("text", Color.White)
    // clip comes before background so the fill is rounded. onFocusChanged sits before clickable so
    // it sees the focus of clickable's focus target. The last padding is inside both the fill and
    // the click area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // Focus wins over selection. Mobile passes selected = false, so only TV shows
                    // the selected card fill.
                    focused -> brandColor("focus", Color(0xFFE9EDF2))
                    selected -> brandSurface("card", Color(0xFF161B24))
                    else -> Color.Transparent
                }
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, contentDescription = null, tint = textColor, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(item.title, color = textColor, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            // While focused, the description takes the title's colour instead of the muted one.
            Text(item.description, color = if (focused) textColor else brandColor("muted", Color(0xFF8A93A5)), fontSize = 11.sp)
        }
    }
}

/** Las opciones del ajuste [item]. */
@Composable
private fun SettingPanel(item: SettingItem, vm: SettingsViewModel) {
    val context = LocalContext.current
    Text(item.title, color = brandColor("text", Color.White), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // An id with no branch here shows only the title and spacer.
    when (item.id) {
        "player" -> Column {
            OptionRow("Interno", vm.playerType == "internal") { vm.selectPlayerType("internal") }
            OptionRow("VLC", vm.playerType == "vlc") { vm.selectPlayerType("vlc") }
            OptionRow("Externo", vm.playerType == "external") { vm.selectPlayerType("external") }
        }
        "format" -> Column {
            OptionRow("HLS (m3u8)", vm.streamFormat == "hls") { vm.selectStreamFormat("hls") }
            OptionRow("MPEG-TS", vm.streamFormat == "ts") { vm.selectStreamFormat("ts") }
        }
        "sort" -> Column {
            // Any sort value other than "name" counts as recent, so exactly one of the two rows is
            // always checked, even for an empty or unknown value.
            OptionRow("Más recientes", vm.sort != "name") { vm.selectSort("recent") }
            OptionRow("Alfabético", vm.sort == "name") { vm.selectSort("name") }
        }
        "margin" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // The minus and plus buttons pass a 64dp width, which replaces OptionRow's default
            // full width. They never show a check. Each press sends a step of one to
            // changeScreenMargin, and the text shows vm.screenMargin followed by a percent sign.
            OptionRow("−", false, Modifier.width(64.dp)) { vm.changeScreenMargin(-1) }
            Text(
                "${vm.screenMargin} %", color = brandColor("text", Color.White), fontSize = 18.sp,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
            OptionRow("+", false, Modifier.width(64.dp)) { vm.changeScreenMargin(1) }
        }
        "hide_live", "hide_movies", "hide_series" -> LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // entries is read once per composition of the list. Item keys are entry ids, and each
            // row gets the list and its index.
            val entries = vm.checklist
            items(entries.size, key = { i -> entries[i].id }) { i -> HidePanelItem(entries, vm, i) }
        }
        "pin" -> Column {
            // Seeded from vm.lockPin only when this branch first composes. Later view model
            // changes do not reset the field, and edits stay local until Guardar. Leaving the pin
            // setting discards this state.
            var pin by remember { mutableStateOf(vm.lockPin) }
            OutlinedTextField(
                value = pin,
                // Only digits, up to 4.
                onValueChange = { pin = it.filter(Char::isDigit).take(4) },
                singleLine = true,
                label = { Text("PIN") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            Spacer(Modifier.height(10.dp))
            // Only a full four-digit PIN is saved. A shorter entry is ignored without any message.
            OptionRow("Guardar", false) { if (pin.length == 4) vm.saveLockPin(pin) }
        }
        "icon" -> Column {
            // One row per AppIcons option, checked when its id equals vm.iconId. selectIcon also
            // receives the Context.
            AppIcons.options.forEach { opt ->
                OptionRow(opt.label, vm.iconId == opt.id) { vm.selectIcon(context, opt.id) }
            }
        }
        "account" -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Filled by loadAccount from the screen's first effect; until then the lines show
            // whatever vm.account holds. AccountLine turns blank values into a dash.
            val data = vm.account
            AccountLine("Cuenta:", data.user)
            AccountLine("Expira:", data.expires)
            AccountLine("Dispositivo:", data.device)
            AccountLine("Conexiones:", data.connections)
            AccountLine("Conexiones Máx:", data.maxConnections)
            AccountLine("Serial:", data.serial)
            // Unlike the other fields, a blank activation code hides the whole line instead of
            // showing a dash.
            if (data.activationCode.isNotBlank()) AccountLine("Código de Activación:", data.activationCode)
        }
        "logout" -> Column {
            Text("¿Deseas cerrar la sesión?", color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            // A single tap logs out, with no further confirmation step beyond this panel.
            OptionRow("Cerrar sesión", false) { vm.logout() }
        }
    }
}

/** Una opción elegible; la elegida lleva la marca de verificación. */
@Composable
private fun OptionRow(label: String, checked: Boolean, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) brandColor("focus", Color(0xFFE9EDF2)) else brandSurface("card", Color(0xFF161B24)))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets a long label shrink so the check icon stays in the row,
        // without stretching short labels.
        Text(
            label, color = if (focused) brandColor("focusText", Color.Black) else brandColor("text", Color.White),
            fontSize = 14.sp, modifier = Modifier.weight(1f, fill = false),
        )
        if (checked) {
            Spacer(Modifier.width(10.dp))
            Icon(Icons.Default.Check, contentDescription = "Elegido", tint = brandColor("accent", Color(0xFF00A8E1)), modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun AccountLine(label: String, value: String) {
    Row {
        Text(label, color = brandColor("text", Color(0xFFCCCCCC)), fontSize = 14.sp, modifier = Modifier.width(170.dp))
        // Blank or whitespace-only values are shown as a dash so every line keeps a value column.
        Text(value.ifBlank { "—" }, color = brandColor("text", Color.White), fontSize = 14.sp)
    }
}

@Composable
private fun LazyItemScope.HidePanelItem(
    items: List<HideEntry>,
    vm: SettingsViewModel,
    i: Int,
) {
    // Indexing the passed list reads the entry this item's key was made from, so the row toggles
    // the id it displays.
    val entry = items[i]
    // Remembered inside a keyed lazy item, so the flag stays with that entry's row.
    var itemFocused by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (itemFocused) brandColor("focus", Color(0xFFE9EDF2)) else Color.Transparent)
            .onFocusChanged { itemFocused = it.isFocused }
            .clickable { vm.toggleChecklistEntry(entry.id) }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checkbox
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (entry.hidden) brandColor("danger", Color(0xFFE8484F)) else Color(0x33FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // A hidden entry gets the danger fill plus a check mark; a visible one gets a faint
            // empty box.
            if (entry.hidden) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = brandColor("text", Color.White),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = entry.name,
            color = when {
                // Focus colour wins. Otherwise the entry whose id is "all" is drawn in the danger
                // colour to set it apart from single categories.
                itemFocused  -> brandColor("focusText", Color.Black)
                entry.id == "all" -> brandColor("danger", Color(0xFFE8484F))
                else         -> brandColor("text", Color.White)
            },
            fontSize = 14.sp,
        )
    }
}

/**
 * Una entrada de la lista de ajustes.
 * Private to this file, so only code here can create or read these items.
 */
private data class SettingItem(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val description: String,
)
