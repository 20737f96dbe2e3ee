/*
 * Provides shared helpers for the player tests. openPlayer hosts the app's player route in its own
 * NavHost and navigates to the given route. loginWith saves a demo1 session on port 8089 with a
 * chosen player type. until polls the UI in real time until a condition holds. The app getter
 * reaches the App instance behind a compose test rule.
 */
package com.dalnetec.isptv.ui.player

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail

/** The player route as the app's nav host declares it, opened from an empty start screen. */
fun AndroidComposeTestRule<*, out ComponentActivity>.openPlayer(route: String): NavHostController {
    // Assigned inside setContent, and usable once setContent has returned.
    lateinit var nav: NavHostController
    setContent {
        nav = rememberNavController()
        // The empty "start" destination lets the player be pushed onto a back stack, so it has
        // something to go back to.
        NavHost(nav, startDestination = "start") {
            composable("start") {}
            // cat, ext and series default to "", so routes without them still match.
            composable(
                Routes.PLAYER,
                arguments = listOf(
                    navArgument("cat") { defaultValue = "" },
                    navArgument("ext") { defaultValue = "" },
                    navArgument("series") { defaultValue = "" },
                ),
            ) { b ->
                val a = b.arguments!!
                // A missing type falls back to "live". Any other type goes to VodPlayerScreen with
                // the ext and series arguments.
                val type = a.getString("type") ?: "live"
                if (type == "live") LivePlayerScreen(a.getString("id") ?: "", a.getString("cat") ?: "", nav)
                else VodPlayerScreen(type, a.getString("id") ?: "", a.getString("ext") ?: "", nav, a.getString("series") ?: "")
            }
        }
    }
    // Navigation happens only after the content, and with it the NavHost, exists, and it runs on
    // the UI thread.
    runOnUiThread { nav.navigate(route) }
    return nav
}

/** Logs in demo1 on the stand-in server with the given player type. */
fun SessionStore.loginWith(playerType: String) = runBlocking {
    // Clearing first drops any earlier session or settings before demo1 is saved and the player
    // type is set.
    clearSession()
    saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
    setPlayerType(playerType)
}

/**
 * Casts the activity's application to App, so it only works when the test is configured with App.
 */
val AndroidComposeTestRule<*, out ComponentActivity>.app get() = activity.application as App

/** Lets network, the VLC stand-in and the main looper progress (real time) until [done] holds. */
fun AndroidComposeTestRule<*, *>.until(seconds: Int = 15, done: () -> Boolean) {
    // The deadline uses the wall clock, not the test clock. With the default of 15 s and 50 ms
    // sleeps, that is at most about 300 checks.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        // waitForIdle runs before each check, so pending recompositions and main-looper work are
        // done before done() is read.
        waitForIdle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("condition not reached in $seconds s")
}
