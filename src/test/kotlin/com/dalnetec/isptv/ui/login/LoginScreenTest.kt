/*
 * Runs the login screen inside the app's navigation, once with DeviceType.TV and once with
 * DeviceType.MOBILE, against a StubData server started fresh for each test. setUp clears the
 * session, loads branding, starts StartRoutes at LOGIN while capturing both the NavHostController
 * and the hosting View, then waits for the login button's text. Tests click buttons and type into
 * fields through type(), which writes into tagged native EditTexts on TV and into Compose text
 * fields on mobile. They cover manual login with its error dialogs, device-code activation and the
 * one-demo-per-device rule.
 */
package com.dalnetec.isptv.ui.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.StartRoutes
import com.dalnetec.isptv.ui.details.screensHost
import com.dalnetec.isptv.ui.waitForText
import com.dalnetec.isptv.ui.navigation.Routes
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Parameters method yields one argument array per device, so each test runs twice, named after
 * the DeviceType. The qualifiers fix a 1280x800 dp screen for both devices.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp")
class LoginScreenTest(private val device: DeviceType) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun devices() = listOf(arrayOf<Any>(DeviceType.TV), arrayOf<Any>(DeviceType.MOBILE))
    }

    /**
     * screensHost returns a pair: the first part is registered as the JUnit rule and the second
     * drives the Compose UI.
     */
    private val host = screensHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    /**
     * A new StubData is made for each test instance. It is started in setUp and stopped in
     * tearDown.
     */
    private val stub = StubData()
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var nav: NavHostController
    private lateinit var view: View

    @Before
    fun setUp() {
        stub.start()
        // The design loaded and no session, as the splash leaves them.
        runBlocking { app.sessionStore.clearSession(); app.brandingRepository.load() }
        // LocalView is captured so the TV branch of type() can find the native EditTexts through
        // view.rootView.
        compose.setContent { view = LocalView.current; StartRoutes(Routes.LOGIN, device) { nav = it } }
        compose.waitForText("Iniciar Sesión")
    }

    @After
    fun tearDown() = stub.stop()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Types into the user (0) or password (1) field: a native EditText on TV, a Compose field on mobile. */
    private fun type(field: Int, text: String) {
        if (device == DeviceType.TV) compose.runOnUiThread {
            // The field index picks the tag, 0 for user and 1 for password. On mobile, the same
            // index selects the Nth node that accepts text input.
            view.rootView.findViewWithTag<EditText>(listOf("lifetv-user", "lifetv-password")[field]).setText(text)
        } else compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
    }

    @Test
    fun userAndPasswordReachHomeAfterTheirErrors() {
        // Clicking with both fields empty raises the missing-fields message, and "Aceptar" closes
        // it before the next try.
        click("Iniciar Sesión")
        compose.waitForText("Ingresa usuario y contraseña")
        click("Aceptar")
        type(0, "demo1"); type(1, "mala")
        click("Iniciar Sesión")
        compose.waitForText("Usuario o contraseña incorrectos")
        click("Aceptar")
        // Only the password is retyped. The user "demo1" entered earlier stays in its field across
        // the error dialog.
        type(1, "pass1")
        click("Iniciar Sesión")
        compose.waitForText("home")
        // Login left the back stack.
        assertNull(nav.previousBackStackEntry)
    }

    @Test
    fun generatedCodeLogsInOnceBound() {
        click("Generar Código")
        compose.waitForText("Esperando activación...")
        // The matcher looks for a node whose text is exactly six characters from A–Z and 2–9.
        // single() fails the test if no such node appears, or if more than one does.
        val code = compose.onAllNodes(SemanticsMatcher("the code") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("[A-Z2-9]{6}")) }
        }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // Binding the code to cliente2 on the server lets the next poll succeed.
        stub.set("activations.$code", "cliente2")
        // The next check, 5 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.waitForText("home")
        assertEquals("cliente2", runBlocking { app.sessionStore.user.first() })
    }

    @Test
    fun demoLogsInTimedAndASecondOnThisDeviceIsRefused() {
        click("DEMO GRATIS")
        compose.waitForText("home")
        // The demo is stored as 30 * 60 = 1800 seconds.
        assertEquals(30 * 60, runBlocking { app.sessionStore.demoDurationSeconds.first() })
        // The refusal's spinner never stops: the clock moves only as the wait moves it.
        compose.mainClock.autoAdvance = false
        // Going back to LOGIN on the same device triggers the demo check again, and this time it
        // is refused.
        compose.runOnUiThread { nav.navigate(Routes.LOGIN) }
        compose.waitForText("Demo ya utilizada")
        compose.onNodeWithText("Este equipo ya usó su demo").assertExists()
        // The refusal keeps the app on the login route instead of sending it home.
        assertEquals(Routes.LOGIN, nav.currentDestination?.route)
    }
}
