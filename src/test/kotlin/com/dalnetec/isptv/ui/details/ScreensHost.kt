/*
 * Shared setup for the details and grid screen tests. It provides a compose rule whose host
 * activity is registered with Robolectric before launch, and a navigation graph holding the real
 * grid, details and episodes screens. The graph starts at a blank destination that navigates to
 * the requested route from an effect. Transitions are turned off, so a new screen is composed at
 * once. The player destination prints type/id/ext/series, for example player vod/2001/mp4/ for a
 * movie with no series, and tests wait for that text.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createComposeRule
import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.grid.GridScreen
import com.dalnetec.isptv.ui.navigation.Routes

/**
 * The v2 compose rule (effects run on a standard test dispatcher, so a coroutine that resumes on
 * another thread comes back to the test thread before it navigates), with its host activity
 * registered first.
 */
internal fun screensHost(): Pair<RuleChain, ComposeContentTestRule> {
    val compose = createComposeRule()
    // The body runs while JUnit applies the rules, before any statement is evaluated, so
    // ComponentActivity is listed before the compose rule launches it. The rule returns base
    // unchanged.
    val register = TestRule { base, _ ->
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }
    // register is the outer rule. The first element of the pair goes to @Rule, and the second is
    // used for queries.
    return RuleChain.outerRule(register).around(compose) to compose
}

/** The grid, details and episodes routes as AppNavHost declares them; the player route shows its arguments. */
@Composable
internal fun Screens(start: String, device: DeviceType, onNav: (NavHostController) -> Unit = {}) {
    val nav = rememberNavController().also(onNav)
    NavHost(
        nav, startDestination = "start",
        enterTransition = { EnterTransition.None }, exitTransition = { ExitTransition.None },
    ) {
        // Navigating from here leaves start beneath the opened route, so a test's popBackStack on
        // that first route still has a destination to land on.
        composable("start") { LaunchedEffect(Unit) { nav.navigate(start) } }
        composable(Routes.GRID) { GridScreen(it.arguments?.getString("type") ?: "", device, nav) }
        // type and id come from the route path and are read with !!. cat falls back to an empty
        // string when the route omits it.
        composable(Routes.DETAILS, listOf(navArgument("cat") { defaultValue = "" })) {
            val a = it.arguments!!
            DetailsScreen(a.getString("type")!!, a.getString("id")!!, a.getString("cat")!!, nav, device)
        }
        composable(Routes.EPISODES) { EpisodesScreen(it.arguments?.getString("seriesId") ?: "", nav, device) }
        composable(Routes.PLAYER, listOf("cat", "ext", "series").map { n -> navArgument(n) { defaultValue = "" } }) {
            val a = it.arguments!!
            Text("player ${a.getString("type")}/${a.getString("id")}/${a.getString("ext")}/${a.getString("series")}")
        }
    }
}
