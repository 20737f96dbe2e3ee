/*
 * A Robolectric unit test of TimeGridViewModel's delayed category switch. It builds the view model
 * on a logged-in session against the stub server, then waits for loading to finish. After that it
 * moves time forward on the paused main looper to check when focus changes the selected category
 * and its channels.
 */
package com.dalnetec.isptv.ui.timegrid

import android.app.Application
import android.os.Looper
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.loggedIn
import com.dalnetec.isptv.ui.pump
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application is used here: the view model gets its session and branding from loggedIn,
 * not from the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimeGridViewModelTest {
    private val stub = StubData()

    @Before
    fun setUp() { stub.start() }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun categoryFocusSwitchesChannelsOnlyAfterItRests() {
        val (session, branding) = loggedIn(RuntimeEnvironment.getApplication())
        val vm = TimeGridViewModel(HomeRepository(session), branding)
        // pump runs until the first load finishes, so selectedCatId and channels hold loaded data.
        pump { !vm.loading }
        assertEquals("1", vm.selectedCatId)
        // Focus on a category switches the channels only once it has rested there 400 ms.
        vm.onCategoryFocused("3")
        // Both focus moves happen at the same instant, so only "2" may win; "3" is never selected.
        vm.onCategoryFocused("2")
        // idleFor moves the main looper's clock 300 ms forward and runs what falls due. That is
        // under 400 ms, so nothing switches yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("1", vm.selectedCatId)
        // With 100 ms more, the total reaches 400 ms and the pending switch to "2" runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("2", vm.selectedCatId)
        assertEquals(listOf("103", "104"), vm.channels.map { it.id })
        // selectCategory takes effect at once, with no looper time needed.
        vm.selectCategory("top")
        assertEquals(listOf("101", "103"), vm.channels.map { it.id })
        // Focus that comes back to the selected category drops the pending switch.
        vm.onCategoryFocused("1")
        vm.onCategoryFocused("top")
        // 500 ms is past the 400 ms wait, yet "top" stays selected: the switch to "1" was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("top", vm.selectedCatId)
    }
}
