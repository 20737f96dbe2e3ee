/*
 * Renders SubscriptionWarningScreen once and switches its inputs through Compose state. This
 * checks that each SubscriptionStatus shows its own title and that the info line appears once it
 * is given.
 */
package com.dalnetec.isptv.ui.navigation

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import com.dalnetec.isptv.player.composeHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionWarningScreenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second

    @Test
    fun eachStatusShowsItsNotice() {
        // Both inputs are Compose state read inside setContent. Changing them recomposes the same
        // screen instead of setting content again.
        var status by mutableStateOf(SubscriptionStatus.EXPIRED)
        var info by mutableStateOf<String?>(null)
        compose.setContent { SubscriptionWarningScreen(status, info) }
        val titles = mapOf(
            SubscriptionStatus.EXPIRED to "Cuenta expirada",
            SubscriptionStatus.SUSPENDED to "Cuenta suspendida",
            SubscriptionStatus.NO_CONNECTION to "Sin conexión",
            SubscriptionStatus.NONE to "Aviso",
        )
        // Each status is set and its title asserted before moving on, so one composition shows all
        // four notices in turn.
        for ((s, title) in titles) {
            status = s
            compose.onNodeWithText(title).assertExists()
        }
        info = "Usuario: demo1"
        compose.onNodeWithText("Usuario: demo1").assertExists()
    }
}
