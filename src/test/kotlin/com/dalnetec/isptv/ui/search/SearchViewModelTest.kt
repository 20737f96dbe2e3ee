/*
 * Tests SearchViewModel's debounce and its per-section cap against stub data. model() builds the
 * view model from a logged-in session, branding and two repositories. Robolectric's main looper
 * moves only when the test idles it, so debounce delays pass exactly as far as idleFor advances
 * them.
 */
package com.dalnetec.isptv.ui.search

import android.app.Application
import android.os.Looper
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.loggedIn
import com.dalnetec.isptv.ui.pump
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchViewModelTest {
    private val stub = StubData()

    @Before
    fun setUp() { stub.start() }

    @After
    fun tearDown() = stub.stop()

    private fun model(): SearchViewModel {
        val (session, branding) = loggedIn(RuntimeEnvironment.getApplication())
        return SearchViewModel(HomeRepository(session), ContentRepository(session), branding)
    }

    @Test
    fun searchWaitsForTheQueryToRestAndCapsEachSection() {
        // 35 streams, "Canal 1" to "Canal 35" with ids 501 to 535, all in category "1". Every one
        // matches "cana", so only the cap limits the count.
        val streams = (1..35).map { i ->
            buildJsonObject { put("name", "Canal $i"); put("stream_id", 500 + i); put("category_id", "1") }
        }
        stub.set("live.streams", JsonArray(streams))
        val vm = model()
        vm.onQueryChange("can")
        // 300 ms is under the 350 ms wait, so the "can" search is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // A keystroke within 350 ms cancels the pending search.
        vm.onQueryChange("cana")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Time enough for an uncancelled search of "can" to have answered.
        Thread.sleep(500)
        // Runs tasks already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
        // Neither search has answered yet, so no results are shown.
        assertTrue(vm.nothingFound)
        // 300 + 50 ms brings "cana" to its 350 ms rest, and its search fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        pump { vm.liveResults.isNotEmpty() }
        // 35 matches capped to 30.
        assertEquals(30, vm.liveResults.size)
        assertEquals("cana", vm.query)
    }
}
