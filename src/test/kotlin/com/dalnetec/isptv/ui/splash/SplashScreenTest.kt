/*
 * Covers the splash inside StartRoutes on TV. It checks where a saved session sends the user, that
 * a panel which is down shows an error with retry, and how the update prompt behaves when the
 * update is optional or forced. setUp clears the session so each test starts logged out. Each test
 * sets stub values before stub.start(), and the panel-down test starts the stub only once the
 * error is showing. Destinations such as home and the warning are recognised by their text.
 */
package com.dalnetec.isptv.ui.splash

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.StartRoutes
import com.dalnetec.isptv.ui.details.screensHost
import com.dalnetec.isptv.ui.waitForText
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The splash is the same on TV and mobile (it does not read the device type). */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp")
class SplashScreenTest {
    private val host = screensHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = StubData()
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Filled by StartRoutes' callback when splash() composes.
     */
    private lateinit var nav: NavHostController

    @Before
    fun setUp() = runBlocking { app.sessionStore.clearSession() }

    @After
    fun tearDown() = stub.stop()

    private fun splash() = compose.setContent { StartRoutes(Routes.SPLASH, DeviceType.TV) { nav = it } }

    /** Saves a session and opens the splash again. */
    private fun restart(user: String, pass: String) {
        runBlocking { app.sessionStore.saveSession(user, pass, "", "", "manual") }
        // Navigating to the splash again reruns the session check with the session just saved.
        compose.runOnUiThread { nav.navigate(Routes.SPLASH) }
    }

    @Test
    fun sendsToLoginHomeOrWarningBySavedSession() {
        // With the offered versionCode at 1 there is no update prompt, so the splash goes straight
        // to login.
        stub.set("appConfig.ota.versionCode", 1)
        stub.start()
        splash()
        compose.waitForText("Iniciar Sesión")
        // The splash left the back stack.
        assertNull(nav.previousBackStackEntry)
        restart("demo1", "pass1")
        compose.waitForText("home")
        restart("vencido", "vencido1")
        // The "vencido" account leads to the warning route with the reason Expired.
        compose.waitForText("warning Expired")
    }

    @Test
    fun panelDownShowsErrorThenRetryGoesOnThroughTheUpdatePrompt() {
        // Nothing answers on the panel's port yet.
        splash()
        // Nothing listens on the panel's port yet, so the first load fails.
        compose.waitForText("No se pudo conectar con el servidor")
        stub.start()
        compose.onNodeWithText("Reintentar").performClick()
        // With the stub now up, the retry reaches the default offer of 1.1.0.
        compose.waitForText("Versión 1.1.0")
        compose.onNodeWithText("Mejoras de estabilidad").assertExists()
        compose.onNodeWithText("Más tarde").performClick()
        compose.waitForText("Iniciar Sesión")
    }

    @Test
    fun forcedUpdateHasNoLaterAndAFailedDownloadKeepsItsPrompt() {
        // force is set as a JSON boolean, which removes "Más tarde".
        stub.set("appConfig.ota.force", JsonPrimitive(true))
        stub.set("appConfig.ota.url", "http://127.0.0.1:8089/media/missing.apk")
        stub.start()
        splash()
        compose.waitForText("Versión 1.1.0")
        compose.onNodeWithText("Más tarde").assertDoesNotExist()
        compose.onNodeWithText("Actualizar").performClick()
        compose.waitForText("No se pudo descargar la actualización")
        // After the failed download the button is enabled again and the app stays on the splash.
        compose.onNodeWithText("Actualizar").assertIsEnabled()
        assertEquals(Routes.SPLASH, nav.currentDestination?.route)
    }
}
