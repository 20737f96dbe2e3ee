/*
 * Runs AuthRepository against the stub server under Robolectric. Each test first inits AppConfig,
 * starts StubData, clears the saved session and builds the repository and the BrandingConfig. It
 * then checks which AuthResult autoLogin and login give and what SessionStore holds afterwards.
 * The panel's server is the stub's local address; a trailing slash tells the saved URL apart from
 * the panel's form of it.
 */
package com.dalnetec.isptv.data.auth

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.auth.AuthRepository.AuthResult
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val stub = StubData()
    private val panelServer = "http://127.0.0.1:8089"
    private lateinit var session: SessionStore
    private lateinit var auth: AuthRepository
    private lateinit var cfg: BrandingConfig

    @Before
    fun setUp() = runBlocking {
        AppConfig.init(context)
        stub.start()
        session = SessionStore(context)
        // Each test starts logged out, which the first NoSession assertion relies on.
        session.clearSession()
        auth = AuthRepository(session)
        cfg = BrandingRepository(context).load()
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun autoLoginTriesTheSavedServerFirstThenThePanels() = runBlocking {
        assertEquals(AuthResult.NoSession, auth.autoLogin(cfg))
        // The saved server answers: it is used even though the panel lists another form of it.
        session.saveSession("demo1", "pass1", "$panelServer/", "", "manual")
        assertEquals(AuthResult.LoggedIn("Active", "$panelServer/", "demo1", "pass1"), auth.autoLogin(cfg))
        // The saved server is down: the panel's server takes over and is saved.
        session.saveSession("demo1", "pass1", "http://127.0.0.1:9", "", "manual")
        assertEquals(AuthResult.LoggedIn("Active", panelServer, "demo1", "pass1"), auth.autoLogin(cfg))
        // serverUrl is a flow; first() reads the value now saved, so the fallback server was
        // stored as well as used.
        assertEquals(panelServer, session.serverUrl.first())
    }

    @Test
    fun manualLoginRejectsBlankFieldsAndWrongPasswords() = runBlocking {
        assertEquals(AuthResult.Failed, auth.login(cfg, "demo1", " "))
        assertEquals(AuthResult.Failed, auth.login(cfg, "", "pass1"))
        assertEquals(AuthResult.Failed, auth.login(cfg, "demo1", "mala"))
        // None of the three failures saved a user, so the session cleared in setUp still holds a
        // blank one.
        assertEquals("", session.user.first())
        // An expired account logs in with its status, which sends the user to the warning screen.
        assertEquals(AuthResult.LoggedIn("Expired", panelServer, "vencido", "vencido1"), auth.login(cfg, "vencido", "vencido1"))
        assertEquals("vencido", session.user.first())
    }
}
