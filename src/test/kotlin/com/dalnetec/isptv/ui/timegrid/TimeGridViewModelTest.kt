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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimeGridViewModelTest {
    private val stub = StubData()

    @Before
    fun setUp() { stub.start() }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun guideShowsCategoriesChannelsAndTheFocusedProgramme() {
        val (session, branding) = loggedIn(RuntimeEnvironment.getApplication())
        val vm = TimeGridViewModel(HomeRepository(session), branding)
        pump { !vm.loading }
        assertEquals(listOf("top", "1", "2", "3"), vm.categories.map { it.id })
        // The design's homeLiveCategory "Noticias" is the first category shown, its first channel focused.
        assertEquals("1", vm.selectedCatId)
        assertEquals(listOf("101", "102"), vm.channels.map { it.id })
        assertEquals("101", vm.focusedChannel?.id)
        pump { vm.epg["101"]?.loaded == true }
        val epg = vm.epg.getValue("101")
        assertEquals("Noticiero Matutino", epg.title)
        assertEquals("Análisis Político", epg.next)
        assertTrue(epg.start < epg.stop)

        // Focus on a category switches the channels only once it has rested there 400 ms.
        vm.onCategoryFocused("3")
        vm.onCategoryFocused("2")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("1", vm.selectedCatId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("2", vm.selectedCatId)
        assertEquals(listOf("103", "104"), vm.channels.map { it.id })
        vm.selectCategory("top")
        assertEquals(listOf("101", "103"), vm.channels.map { it.id })
    }
}
