/*
 * Tests LoginViewModel directly against StubData, without any UI, for manual login, device-code
 * polling, the demo and the login modes. Each test puts its values into the server (login mode,
 * demo flags, code lifetime, activations) and then starts it. login() builds a view model for a
 * chosen device id after loading branding, and starts a Main collector that stores the first
 * LoginNav. Code polling runs on the main looper: fiveSeconds() moves the clock one 5 s step, and
 * pollAnswered() waits until the reply has scheduled the next step.
 */
package com.dalnetec.isptv.ui.login

import android.app.Application
import android.os.Looper
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.ui.pump
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Not started in setUp: each test first stores the values it needs, then starts the server.
     * tearDown stops it.
     */
    private val stub = StubData()
    private lateinit var session: SessionStore
    private var nav: LoginNav? = null

    @Before
    fun setUp() {
        AppConfig.init(context)
        session = SessionStore(context)
        runBlocking { session.clearSession() }
    }

    @After
    fun tearDown() = stub.stop()

    /** The view model as LoginScreen builds it, after the design is loaded (as the splash does). */
    private fun login(device: String = "dev-1"): LoginViewModel {
        val branding = BrandingRepository(context)
        runBlocking { branding.load() }
        val vm = LoginViewModel(branding, AuthRepository(session), session, device, "Robolectric")
        // Reset before each build, so a later login() in the same test only sees navigation from
        // its own view model.
        nav = null
        CoroutineScope(Dispatchers.Main).launch { nav = vm.nav.first() }
        return vm
    }

    private fun fiveSeconds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /** Waits for the poll in flight to be answered (the next 5 s wait is then scheduled). */
    private fun pollAnswered() = pump { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO }

    @Test
    fun userAndPasswordLogin() {
        stub.set("demo.enabled", JsonPrimitive(false))
        stub.set("branding.loginMode", "contlogin2")
        stub.start()
        val vm = login()
        vm.onLoginClicked()
        // The empty-fields check is synchronous: the dialog is set before onLoginClicked returns,
        // with no pump needed.
        assertEquals(LoginDialog.Message("Error", "Ingresa usuario y contraseña"), vm.dialog)
        vm.dismissDialog()
        vm.user = "demo1"; vm.pass = "mala"
        vm.onLoginClicked()
        pump { vm.dialog is LoginDialog.Message }
        assertEquals("Login incorrecto", (vm.dialog as LoginDialog.Message).title)
        // A password with surrounding spaces succeeds, so the spaces must be removed before the
        // credentials are checked.
        vm.pass = " pass1 "
        vm.onLoginClicked()
        pump { nav != null }
        assertEquals(LoginNav.ToHome, nav)
        runBlocking {
            assertEquals("demo1", session.user.first())
            assertEquals("manual", session.loginType.first())
            // A manual login also stores a non-blank activation code.
            assertTrue(session.activationCode.first().isNotBlank())
        }
        // An expired account is logged in but sent to the warning screen.
        val expired = login()
        expired.user = "vencido"; expired.pass = "vencido1"
        expired.onLoginClicked()
        pump { nav != null }
        assertEquals(LoginNav.ToWarning("Expired"), nav)
    }

    @Test
    fun deviceCodeLogsInOnceBoundAndReportsExpiry() {
        stub.set("branding.loginMode", "contlogin3")
        stub.set("branding.demoEnabled", JsonPrimitive(false))
        stub.start()
        val vm = login()
        // A NORMAL tone means a code has been issued and is being shown.
        pump { vm.codeUi.tone == CodeTone.NORMAL }
        assertEquals("Esperando activación...", vm.codeUi.status)
        // One full poll cycle with no activation must not navigate.
        fiveSeconds(); pollAnswered()
        assertNull(nav)
        stub.set("activations.${vm.codeUi.code}", "cliente2")
        fiveSeconds()
        pump { nav != null }
        assertEquals(LoginNav.ToHome, nav)
        runBlocking { assertEquals("cliente2", session.user.first()) }

        // A lifetime of 0 makes the new device's code expire, and the first poll, 5 s on, reports
        // it as expired.
        stub.set("codeLifetimeSeconds", 0)
        val late = login("dev-2")
        pump { late.codeUi.tone == CodeTone.NORMAL }
        fiveSeconds()
        pump { late.codeUi.tone == CodeTone.ERROR }
        assertEquals("Código expirado", late.codeUi.status)
    }

    @Test
    fun codePollingGivesUpAfter120Checks() {
        stub.set("branding.loginMode", "contlogin3")
        stub.set("branding.demoEnabled", JsonPrimitive(false))
        // A lifetime this long means expiry cannot end polling first, so only the check count
        // matters.
        stub.set("codeLifetimeSeconds", 100000)
        stub.start()
        val vm = login()
        pump { vm.codeUi.tone == CodeTone.NORMAL }
        // Worked count: 119 answered polls leave the status waiting, and the 120th check ends
        // polling with a timeout.
        repeat(119) { fiveSeconds(); pollAnswered() }
        assertEquals("Esperando activación...", vm.codeUi.status)
        fiveSeconds()
        pump { vm.codeUi.tone == CodeTone.ERROR }
        assertEquals("Tiempo de espera agotado", vm.codeUi.status)
    }

    @Test
    fun demoLogsInTimedOnceAndIsRefusedAfter() {
        stub.start()
        val vm = login("dev-demo")
        pump { vm.codeUi.tone == CodeTone.NORMAL }
        vm.onDemoClicked()
        pump { nav != null }
        assertEquals(LoginNav.ToHome, nav)
        runBlocking {
            assertEquals("login-demo", session.loginType.first())
            assertEquals(30 * 60, session.demoDurationSeconds.first())
            assertTrue(session.demoStartEpoch.first() > 0L)
        }
        // The same device: the silent check and the button both show the used-demo dialog.
        val again = login("dev-demo")
        pump { again.dialog is LoginDialog.DemoUsed }
        again.onDemoClicked()
        // Waiting for the button to stop being busy lets the clicked check finish before the
        // assertions. nav must still be null, because no login happened.
        pump { !again.demoButtonBusy }
        assertTrue(again.dialog is LoginDialog.DemoUsed)
        assertNull(nav)
    }

    @Test
    fun loginModesDecideTheForms() {
        stub.start()
        // mode to (manual, code, demo); the panel enables the demo.
        val modes = mapOf(
            "" to listOf(true, true, true),
            "contlogin2" to listOf(true, false, true),
            "contlogin3" to listOf(false, true, true),
            "contlogin4" to listOf(false, false, false),
        )
        for ((mode, expected) in modes) {
            stub.set("branding.loginMode", mode)
            val vm = login()
            // The mode string is passed as the assertion message, so a failure names the mode that
            // broke.
            assertEquals(mode, expected, listOf(vm.showManual, vm.showCode, vm.showDemo))
        }
        stub.set("branding.demoEnabled", JsonPrimitive(false))
        assertEquals(false, login().showDemo)
    }
}
