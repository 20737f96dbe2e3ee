/*
 * Checks the My List screen opened through Routes11 at MYLIST, using the App's shared
 * SessionStore. Two titles are saved first. The test then opens one title's details route, comes
 * back, and removes the other title using keyboard focus. The store is cleared at both ends,
 * because App's sessionStore is shared with other tests.
 */
package com.dalnetec.isptv.ui.mylist

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.navigation.NavHostController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.prefs.MyListItem
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.player.waitFor
import com.dalnetec.isptv.ui.Routes11
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp")
class MyListScreenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second

    @Test
    fun showsSavedTitlesOpensAndRemovesOne() {
        // The store is cleared first, so each toggleMyList call adds its title instead of removing
        // an existing one.
        val store = (RuntimeEnvironment.getApplication() as App).sessionStore
        runBlocking {
            store.clearSession()
            store.toggleMyList(MyListItem("2001", "movie", "El Último Viaje"))
            store.toggleMyList(MyListItem("3002", "series", "Aventuras en la Granja"))
        }
        lateinit var nav: NavHostController
        compose.setContent { Routes11(Routes.MYLIST) { nav = it } }
        compose.waitForText("Aventuras en la Granja")
        compose.onNodeWithText("El Último Viaje").performClick()
        // Clicking a movie opens the details route for movies/2001, and that route's text proves
        // which title was opened.
        compose.waitForText("details movies/2001")
        // Popping the back stack returns to the list, which must still show both titles.
        compose.runOnIdle { nav.popBackStack() }
        compose.waitForText("Aventuras en la Granja")
        // The remove button shows on the focused title and stays while the keyboard's Tab moves the focus onto it.
        compose.onNodeWithText("Aventuras en la Granja").requestFocus().performKeyInput { pressKey(Key.Tab) }
        compose.onNodeWithContentDescription("Quitar de mi lista").assertIsFocused().performKeyInput { pressKey(Key.Enter) }
        // Waits for the store to shrink to one item before checking the UI, since the removal is
        // written to the store asynchronously.
        compose.waitFor { runBlocking { store.myList.first() }.size == 1 }
        compose.onNodeWithText("Aventuras en la Granja").assertDoesNotExist()
        assertEquals("2001", runBlocking { store.myList.first() }.single().id)
        // Leaves the shared store empty for later tests.
        runBlocking { store.clearSession() }
    }
}
