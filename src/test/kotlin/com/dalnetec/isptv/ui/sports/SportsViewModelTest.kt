package com.dalnetec.isptv.ui.sports

import android.app.Application
import com.dalnetec.isptv.data.sports.SportsRepository
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.loggedIn
import com.dalnetec.isptv.ui.pump
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SportsViewModelTest {
    private val stub = StubData()

    @Before
    fun setUp() { stub.start() }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun showsLeaguesLiveNowAndALeaguesEvents() {
        val (_, branding) = loggedIn(RuntimeEnvironment.getApplication())
        val vm = SportsViewModel(SportsRepository(branding), branding)
        pump { vm.tabs.isNotEmpty() && !vm.loading }
        assertEquals(listOf("live", "4335", "4350"), vm.tabs.map { it.leagueId })
        assertEquals(listOf("Real Norte", "Club Puerto"), vm.events.map { it.homeTeam })
        vm.selectLeague("4350")
        pump { !vm.loading }
        assertEquals(listOf("Toros del Valle", "Club Puerto"), vm.events.map { it.homeTeam })
        assertEquals(listOf(null, "0"), vm.events.map { it.homeScore })
        assertEquals("21:30", vm.events.first().time)
    }
}
