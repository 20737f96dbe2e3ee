/*
 * Builds the app's single navigation graph in Compose and wraps every screen in the current
 * branding, which it reads from the App's repository. It draws the app background behind all
 * routes except those whose route starts with "player/". The NavHost starts at the splash route.
 * Each destination reads its string arguments from its back stack entry, falls back to a default
 * when one is missing, and passes them to one screen along with the shared NavController and often
 * the DeviceType. Screen changes fade over 700 ms, except on mobile when either side of the change
 * is the player route.
 */
package com.dalnetec.isptv.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.LocalSafeInsetX
import com.dalnetec.isptv.ui.LocalSafeInsetY
import com.dalnetec.isptv.ui.details.DetailsScreen
import com.dalnetec.isptv.ui.details.EpisodesScreen
import com.dalnetec.isptv.ui.grid.GridScreen
import com.dalnetec.isptv.ui.home.HomeScreen
import com.dalnetec.isptv.ui.login.LoginScreen
import com.dalnetec.isptv.ui.mylist.MyListScreen
import com.dalnetec.isptv.ui.player.LivePlayerScreen
import com.dalnetec.isptv.ui.player.VodPlayerScreen
import com.dalnetec.isptv.ui.search.SearchScreen
import com.dalnetec.isptv.ui.settings.SettingsScreen
import com.dalnetec.isptv.ui.splash.SplashScreen
import com.dalnetec.isptv.ui.sports.SportsScreen
import com.dalnetec.isptv.ui.theme.AppBackground
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.timegrid.TimeGridScreen

/**
 * The NavController is created here and handed to every screen, so all navigation in the app goes
 * through this one back stack; deviceType only changes the player transitions here and is
 * otherwise passed straight through to the screens.
 */
@Composable
fun AppNavHost(deviceType: DeviceType) {
    val navController = rememberNavController()
    // The cast throws a ClassCastException if the application context is not an App instance.
    val app = LocalContext.current.applicationContext as App
    // Collecting the flow as state recomposes this tree whenever branding changes, so every screen
    // reading LocalBranding below sees the new value.
    val branding by app.brandingRepository.branding.collectAsState()
    CompositionLocalProvider(LocalBranding provides branding) {
        // Observing the entry as state re-runs the background check below after each navigation.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        Box(modifier = Modifier) {
            // No app background behind player routes
            if (navBackStackEntry?.destination?.route?.startsWith("player/") != true) {
                // When there is no entry yet, the safe-call chain yields null, null != true is
                // true, and the background is drawn.
                AppBackground()
            }
            // All four transition lambdas use the same test on initialState and targetState, so
            // the no-animation rule applies both going forward and popping back.
            NavHost(
                navController = navController,
                startDestination = Routes.SPLASH,
                // Every screen sits inside the screen margin that MainActivity provides.
                modifier = Modifier.padding(horizontal = LocalSafeInsetX.current, vertical = LocalSafeInsetY.current),
                enterTransition = {
                    if (deviceType == DeviceType.MOBILE &&
                        (initialState.destination.route == Routes.PLAYER ||
                            targetState.destination.route == Routes.PLAYER)
                    ) {
                        // Example: on mobile, navigating from home to the player gives
                        // EnterTransition.None for the player and ExitTransition.None for home, so
                        // the switch is instant; with any other device type the same change fades
                        // in and out over 700 ms.
                        EnterTransition.None
                    } else {
                        fadeIn(animationSpec = tween(700))
                    }
                },
                exitTransition = {
                    if (deviceType == DeviceType.MOBILE &&
                        (initialState.destination.route == Routes.PLAYER ||
                            targetState.destination.route == Routes.PLAYER)
                    ) {
                        ExitTransition.None
                    } else {
                        fadeOut(animationSpec = tween(700))
                    }
                },
                popEnterTransition = {
                    if (deviceType == DeviceType.MOBILE &&
                        (initialState.destination.route == Routes.PLAYER ||
                            targetState.destination.route == Routes.PLAYER)
                    ) {
                        EnterTransition.None
                    } else {
                        fadeIn(animationSpec = tween(700))
                    }
                },
                popExitTransition = {
                    if (deviceType == DeviceType.MOBILE &&
                        (initialState.destination.route == Routes.PLAYER ||
                            targetState.destination.route == Routes.PLAYER)
                    ) {
                        ExitTransition.None
                    } else {
                        fadeOut(animationSpec = tween(700))
                    }
                }
            ) {
                composable(Routes.SPLASH) {
                    SplashScreen(deviceType, navController)
                }

                // The status match ignores case, so "Suspended" maps to SUSPENDED, an unrecognised
                // value maps to NONE, and a missing argument is treated as "expired"; no extra
                // info is passed to the warning screen.
                composable("warning/{status}") { backStackEntry ->
                    val statusStr = backStackEntry.arguments?.getString("status") ?: "expired"
                    SubscriptionWarningScreen(
                        status = when (statusStr.lowercase()) {
                            "expired" -> SubscriptionStatus.EXPIRED
                            "no_connection" -> SubscriptionStatus.NO_CONNECTION
                            "suspended" -> SubscriptionStatus.SUSPENDED
                            else -> SubscriptionStatus.NONE
                        },
                        info = null
                    )
                }

                composable(Routes.LOGIN) {
                    LoginScreen(deviceType, navController)
                }

                composable(Routes.HOME) {
                    HomeScreen(deviceType, navController)
                }

                // Only cat, ext and series are declared with empty-string defaults, which makes
                // them optional; type and id are read without declared defaults and fall back to
                // "live" and "" in code.
                composable(
                    route = Routes.PLAYER,
                    arguments = listOf(
                        navArgument("cat") { defaultValue = "" },
                        navArgument("ext") { defaultValue = "" },
                        navArgument("series") { defaultValue = "" }
                    )
                ) { backStack ->
                    val type = backStack.arguments?.getString("type") ?: "live"
                    val id = backStack.arguments?.getString("id") ?: ""
                    // A type of "live" opens the live player with its category; every other type
                    // value goes to the VOD player together with ext and series.
                    if (type == "live") {
                        val cat = backStack.arguments?.getString("cat") ?: ""
                        LivePlayerScreen(id, cat, navController)
                    } else {
                        val ext = backStack.arguments?.getString("ext") ?: ""
                        val series = backStack.arguments?.getString("series") ?: ""
                        VodPlayerScreen(type, id, ext, navController, series)
                    }
                }

                composable(Routes.TIMEGRID) {
                    TimeGridScreen(navController)
                }

                // With no type argument, the grid shows "movies".
                composable(Routes.GRID) { backStack ->
                    val type = backStack.arguments?.getString("type") ?: "movies"
                    GridScreen(type, deviceType, navController)
                }

                // cat is the only declared optional argument here; type falls back to "movies" and
                // id to an empty string.
                composable(
                    Routes.DETAILS,
                    arguments = listOf(
                        navArgument("cat") { defaultValue = "" }
                    )
                ) { backStack ->
                    val type = backStack.arguments?.getString("type") ?: "movies"
                    val id = backStack.arguments?.getString("id") ?: ""
                    val cat = backStack.arguments?.getString("cat") ?: ""
                    DetailsScreen(type, id, cat, navController, deviceType)
                }

                // A missing seriesId is passed on as an empty string rather than leaving this
                // destination.
                composable(Routes.EPISODES) { backStack: NavBackStackEntry ->
                    val seriesId = backStack.arguments?.getString("seriesId") ?: ""
                    EpisodesScreen(seriesId, navController, deviceType)
                }

                // The remaining routes take no arguments; they receive only the controller, and
                // settings also gets the device type.
                composable(Routes.SEARCH) {
                    SearchScreen(navController)
                }
                composable(Routes.SETTINGS) {
                    SettingsScreen(navController, deviceType)
                }
                composable(Routes.MYLIST) {
                    MyListScreen(navController)
                }
                composable(Routes.SPORTS) {
                    SportsScreen(navController)
                }
            }
        }
    }
}
