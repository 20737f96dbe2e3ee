/*
 * Test navigation graphs that mirror the app's routes, so a screen test can open one screen
 * directly and read where it navigates. Routes11 starts at a blank home destination that navigates
 * to the requested route from an effect. This leaves home beneath that route on the back stack.
 * StartRoutes instead uses the given route as its start destination. The player, details, login,
 * home and warning destinations render text built from their arguments, which tests wait for with
 * waitForText. Both graphs pass their remembered controller out through onNav so a test can read
 * or pop the back stack.
 */
package com.dalnetec.isptv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.player.waitFor
import com.dalnetec.isptv.ui.login.LoginScreen
import com.dalnetec.isptv.ui.mylist.MyListScreen
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.search.SearchScreen
import com.dalnetec.isptv.ui.settings.SettingsScreen
import com.dalnetec.isptv.ui.splash.SplashScreen
import com.dalnetec.isptv.ui.sports.SportsScreen
import com.dalnetec.isptv.ui.timegrid.TimeGridScreen

/** The guide, search, settings, my list and sports routes as AppNavHost declares them; the routes they open show their arguments. */
@Composable
internal fun Routes11(start: String, device: DeviceType = DeviceType.TV, onNav: (NavHostController) -> Unit = {}) {
    // rememberNavController keeps one controller across recompositions, so onNav may be called
    // more than once but always with the same instance.
    val nav = rememberNavController().also(onNav)
    NavHost(nav, startDestination = "home") {
        // The effect is keyed on Unit, so it runs when home enters composition and again if home
        // comes back into composition.
        composable("home") { LaunchedEffect(Unit) { nav.navigate(start) } }
        composable(Routes.SEARCH) { SearchScreen(nav) }
        composable(Routes.SETTINGS) { SettingsScreen(nav, device) }
        composable(Routes.MYLIST) { MyListScreen(nav) }
        composable(Routes.SPORTS) { SportsScreen(nav) }
        composable(Routes.TIMEGRID) { TimeGridScreen(nav) }
        composable(Routes.LOGIN) { Text("login") }
        // cat, ext and series default to empty strings so player routes built without them still
        // match. Only type, id and cat are printed.
        composable(Routes.PLAYER, listOf("cat", "ext", "series").map { n -> navArgument(n) { defaultValue = "" } }) {
            val a = it.arguments!!
            Text("player ${a.getString("type")}/${a.getString("id")}?cat=${a.getString("cat")}")
        }
        composable(Routes.DETAILS, listOf(navArgument("cat") { defaultValue = "" })) {
            Text("details ${it.arguments!!.getString("type")}/${it.arguments!!.getString("id")}")
        }
    }
}

/** The splash and login routes as AppNavHost declares them; home and the warning show their route. */
@Composable
internal fun StartRoutes(start: String, device: DeviceType, onNav: (NavHostController) -> Unit = {}) {
    val nav = rememberNavController().also(onNav)
    NavHost(nav, startDestination = start) {
        composable(Routes.SPLASH) { SplashScreen(device, nav) }
        composable(Routes.LOGIN) { LoginScreen(device, nav) }
        composable(Routes.HOME) { Text("home") }
        composable(Routes.WARNING) { Text("warning ${it.arguments?.getString("status")}") }
    }
}

/** Waits (real time) until [text] is on screen. */
internal fun ComposeContentTestRule.waitForText(text: String) =
    waitFor(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
