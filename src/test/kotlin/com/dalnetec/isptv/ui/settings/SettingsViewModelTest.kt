package com.dalnetec.isptv.ui.settings

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.loggedIn
import com.dalnetec.isptv.ui.pump
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Settings outlive clearSession and the session store is one per sandbox: these tests get a sandbox
// of their own (an instrumented package nothing lives in), so their settings reach no other test.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.dalnetec.isptv.ui.settings.isolated"])
class SettingsViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val stub = StubData()
    private lateinit var session: SessionStore
    private lateinit var branding: BrandingRepository
    private lateinit var home: HomeRepository
    private lateinit var content: ContentRepository

    @Before
    fun setUp() {
        stub.start()
        loggedIn(context).let { (s, b) -> session = s; branding = b }
        home = HomeRepository(session)
        content = ContentRepository(session)
    }

    @After
    fun tearDown() = stub.stop()

    private fun model() = SettingsViewModel(session, home, content, branding)

    @Test
    fun eachSettingIsStoredAndReadBack() {
        val vm = model()
        pump { vm.lockPin == "0000" }
        vm.selectPlayerType("vlc")
        vm.selectStreamFormat("ts")
        vm.selectSort("name")
        vm.saveLockPin("4321")
        // The margin stays within 0..8 %.
        repeat(10) { vm.changeScreenMargin(1) }
        assertEquals(8, vm.screenMargin)
        pump { runBlocking { session.screenMargin.first() } == 8 && runBlocking { session.lockPin.first() } == "4321" }
        val again = model()
        pump { again.lockPin == "4321" }
        assertEquals(listOf("vlc", "ts", "name", 8), listOf(again.playerType, again.streamFormat, again.sort, again.screenMargin))
        // Exactly down to 0, so no store edit is left queued on the main thread when the test ends
        // (DataStore runs an edit's transform in its caller's context).
        repeat(8) { again.changeScreenMargin(-1) }
        pump { runBlocking { session.screenMargin.first() } == 0 }

        // The icon choice leaves only its launcher alias enabled.
        vm.selectIcon(context, "green")
        assertEquals("green", vm.iconId)
        val pm = context.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(ComponentName(context, "com.dalnetec.isptv.LauncherDefault")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(ComponentName(context, "com.dalnetec.isptv.LauncherGreen")))

        // When the server refuses the account lookup, the expiry is unknown ("—"), not "Nunca".
        stub.set("accounts", JsonArray(emptyList()))
        vm.loadAccount(context)
        pump { vm.account.loaded }
        assertEquals(listOf("demo1", "—"), listOf(vm.account.user, vm.account.expires))
    }

    @Test
    fun hiddenCategoryLeavesHomeAndGridAndAllHidesEveryCategory() {
        val cfg = branding.current!!
        // Catalogues already cached, as home and grid leave them.
        runBlocking { home.loadCached(cfg); content.categories("movies") }
        val vm = model()
        vm.openChecklist("live")
        pump { vm.checklist.size == 4 }
        assertEquals(listOf("all", "1", "2", "3"), vm.checklist.map { it.id })
        vm.toggleChecklistEntry("1")
        pump { home.invalidations.value > 0 }
        assertEquals(listOf("1"), runBlocking { session.hiddenLive.first() })
        val live = runBlocking { home.loadCached(cfg) }!!
        assertEquals(listOf("top", "2", "3"), live.categories.map { it.id })
        assertTrue(live.allChannels.none { it.catId == "1" })

        vm.openChecklist("movies")
        pump { vm.checklist.size == 3 }
        vm.toggleChecklistEntry("all")
        pump { content.invalidations.value > 0 }
        assertEquals(listOf("all"), runBlocking { session.hiddenMovies.first() })
        runBlocking {
            assertTrue(content.categories("movies").isEmpty() && content.items("movies").isEmpty())
        }
    }
}
