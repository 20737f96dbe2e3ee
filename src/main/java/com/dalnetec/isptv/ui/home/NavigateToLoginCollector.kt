/*
 * Turns each home navigation event into a move to the login route, clearing home from the back
 * stack.
 */
package com.dalnetec.isptv.ui.home

import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [HomeNav] one-shot events and navigates to the login screen,
 * removing the home screen from the back stack.
 */
internal class NavigateToLoginCollector(
    private val navController: NavController,
) : FlowCollector<HomeNav> {
    override suspend fun emit(value: HomeNav) {
        when (value) {
            HomeNav.ToLogin -> navController.navigate(Routes.LOGIN) {
                // The inclusive pop removes the home entry too, so Back from login cannot return
                // to home.
                popUpTo(Routes.HOME) { inclusive = true }
            }
        }
    }
}
