/*
 * Exercises SessionStore over Robolectric's application storage. Each test first calls
 * clearSession and then logs in as demo1 with activation code ABC123 and login type login-demo.
 * The tests cover state that a second SessionStore over the same context reads back, which data
 * saveSession wipes when the account changes, the thresholds recordPlaybackProgress applies, the
 * caps on saved positions and watch history, and setting defaults and clamping.
 */
package com.dalnetec.isptv.data.prefs

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val server = "http://127.0.0.1:8089"
    /**
     * Assigned in setUp before every test.
     */
    private lateinit var store: SessionStore

    @Before
    fun setUp() = runBlocking {
        store = SessionStore(context)
        // clearSession followed by saveSession means every test starts logged in as demo1 with no
        // demo timer running.
        store.clearSession()
        store.saveSession("demo1", "pass1", server, "ABC123", "login-demo")
    }

    @Test
    fun accountStateAndDemoTimerSurviveANewStore() = runBlocking {
        // The owner passed to recordPlaybackProgress must match the current session; progress for
        // other credentials is dropped.
        val owner = store.credentials()
        store.toggleMyList(MyListItem("7", "movies", "Película"))
        store.savePosition("vod-7", 60_000)
        store.setHidden("live", listOf("1", "2"))
        store.addToWatchHistory("movies", "7")
        // After this call, watchHistory("series") holds "9", and seriesResume("9") returns "55"
        // with the container "mkv".
        store.recordPlaybackProgress(owner, "series", "55", "9", "mkv", 120_000, 1_000_000)
        val before = System.currentTimeMillis()
        store.setDemoTimer(600)

        // A fresh store over the same context must read everything the first one wrote.
        val again = SessionStore(context)
        assertEquals(SessionCredentials(server, "demo1", "pass1"), again.credentials())
        assertEquals("ABC123", again.activationCode.first())
        assertEquals("login-demo", again.loginType.first())
        assertEquals(listOf(MyListItem("7", "movies", "Película")), again.myList.first())
        assertEquals(60_000L, again.getPosition("vod-7"))
        assertEquals(listOf("1", "2"), again.hiddenLive.first())
        assertEquals(listOf("7"), again.watchHistory("movies").first())
        assertEquals(listOf("9"), again.watchHistory("series").first())
        assertEquals(SeriesResume("55", "mkv"), again.seriesResume("9"))
        // The demo ends at start + duration: about 600 s from now.
        val start = again.demoStartEpoch.first()
        assertTrue(start in before..System.currentTimeMillis())
        val remainingMs = (start + again.demoDurationSeconds.first() * 1000L) - System.currentTimeMillis()
        // Worked check: remaining = start + 600 × 1000 − now, so it lies between 590 000 and 600
        // 000 ms as long as the steps take under 10 s.
        assertTrue(remainingMs in 590_000L..600_000L)
    }

    @Test
    fun saveSessionWipesAccountDataOnlyForAnotherAccount() = runBlocking {
        store.toggleMyList(MyListItem("7", "movies", "Película"))
        store.setLockPin("1234")
        store.setDemoTimer(60)
        // Saving again for the same user, with only a new code and login type, keeps the list and
        // the PIN.
        store.saveSession("demo1", "pass1", server, "XYZ", "code")
        assertEquals(1, store.myList.first().size)
        assertEquals("1234", store.lockPin.first())
        // A different user wipes the account data: the list empties and the PIN returns to "0000".
        store.saveSession("cliente2", "clave2", server, "", "manual")
        assertEquals(emptyList<MyListItem>(), store.myList.first())
        assertEquals("0000", store.lockPin.first())
        // The demo timer is kept across accounts and cleared only with the session.
        assertEquals(60, store.demoDurationSeconds.first())
        store.clearSession()
        // clearSession resets the demo start to 0 and the user to "".
        assertEquals(0L, store.demoStartEpoch.first())
        assertEquals("", store.user.first())
    }

    @Test
    fun progressNeedsFiveSecondsAndEndsAtNinetyFivePercent() = runBlocking {
        val owner = store.credentials()
        // 4 999 ms is below the 5 s minimum, so nothing is stored.
        store.recordPlaybackProgress(owner, "vod", "1", "", "mp4", 4_999, 100_000)
        assertEquals(0L, store.getPosition("vod-1"))
        // 50 000 of 100 000 ms is stored, and "vod" progress enters the "movies" history.
        store.recordPlaybackProgress(owner, "vod", "1", "", "mp4", 50_000, 100_000)
        assertEquals(50_000L, store.getPosition("vod-1"))
        assertEquals(listOf("1"), store.watchHistory("movies").first())
        // 95 000 / 100 000 = 95 % counts as finished: the position is cleared and the title leaves
        // the history.
        store.recordPlaybackProgress(owner, "vod", "1", "", "mp4", 95_000, 100_000)
        assertEquals(0L, store.getPosition("vod-1"))
        assertEquals(emptyList<String>(), store.watchHistory("movies").first())
        // Progress of another account is dropped.
        store.recordPlaybackProgress(SessionCredentials(server, "cliente2", "clave2"), "vod", "2", "", "mp4", 50_000, 100_000)
        assertEquals(0L, store.getPosition("vod-2"))
        // A finished episode clears its series resume.
        store.recordPlaybackProgress(owner, "series", "55", "9", "mp4", 50_000, 100_000)
        // completed = true clears the series resume even at position 0.
        store.recordPlaybackProgress(owner, "series", "55", "9", "mp4", 0, 100_000, completed = true)
        assertNull(store.seriesResume("9"))
    }

    @Test
    fun positionsKeepTheLatest100AndHistoryTheLatest40() = runBlocking {
        // 101 saves of 1 000 + i ms; the oldest, vod-0, is evicted, leaving vod-1 = 1 001 through
        // vod-100 = 1 100.
        repeat(101) { store.savePosition("vod-$it", 1_000L + it) }
        assertEquals(0L, store.getPosition("vod-0"))
        assertEquals(1_001L, store.getPosition("vod-1"))
        assertEquals(1_100L, store.getPosition("vod-100"))
        // 41 entries keep 40, newest first: s40 leads and s0 is gone.
        repeat(41) { store.addToWatchHistory("series", "s$it") }
        val history = store.watchHistory("series").first()
        assertEquals(40, history.size)
        assertEquals("s40", history.first())
        assertTrue("s0" !in history)
    }

    @Test
    fun settingsDefaultClampAndSurviveANewStore() = runBlocking {
        // Nothing else in this class writes these settings, so they are still unset here.
        assertEquals("internal", store.playerType.first())
        assertNull(store.screenMarginRaw.first())
        // The margin is clamped to 0..8: 12 becomes 8 and −3 becomes 0.
        store.setScreenMargin(12)
        assertEquals(8, store.screenMargin.first())
        store.setScreenMargin(-3)
        assertEquals(0, store.screenMargin.first())
        store.setScreenMargin(5)
        store.setPlayerType("vlc")
        store.setSort("name")
        store.setStreamFormat("ts")
        store.setPendingTutorial(true)
        val again = SessionStore(context)
        // screenMarginRaw is null until a margin is set; afterwards it returns the stored value,
        // 5.
        assertEquals(5, again.screenMarginRaw.first())
        assertEquals("vlc", again.playerType.first())
        assertEquals("name", again.sort.first())
        assertEquals("ts", again.streamFormat.first())
        assertEquals(true, again.pendingTutorial.first())
    }
}
