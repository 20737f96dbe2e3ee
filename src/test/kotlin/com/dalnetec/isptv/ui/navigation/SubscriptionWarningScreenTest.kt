package com.dalnetec.isptv.ui.navigation

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionWarningScreenTest {
    val compose = createComposeRule()

    /** The compose rule's host activity, registered before the rule starts it. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    @Test
    fun eachStatusShowsItsNotice() {
        var status by mutableStateOf(SubscriptionStatus.EXPIRED)
        var info by mutableStateOf<String?>(null)
        compose.setContent { SubscriptionWarningScreen(status, info) }
        val titles = mapOf(
            SubscriptionStatus.EXPIRED to "Cuenta expirada",
            SubscriptionStatus.SUSPENDED to "Cuenta suspendida",
            SubscriptionStatus.NO_CONNECTION to "Sin conexión",
            SubscriptionStatus.NONE to "Aviso",
        )
        for ((s, title) in titles) {
            status = s
            compose.onNodeWithText(title).assertExists()
        }
        info = "Usuario: demo1"
        compose.onNodeWithText("Usuario: demo1").assertExists()
    }
}
