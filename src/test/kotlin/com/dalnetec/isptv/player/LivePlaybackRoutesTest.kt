/*
 * Checks the per-URL relay flag that LivePlaybackRoutes keeps in the "live_playback_routes"
 * SharedPreferences. relaySucceeded sets the flag, needsRelay reads it only for the exact same
 * URL, a success older than seven days counts as unset, and forget clears it.
 */
package com.dalnetec.isptv.player

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePlaybackRoutesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun relayFlagIsStickyPerUrlForSevenDays() {
        val url = "http://127.0.0.1:8089/live/u/p/1.ts"
        assertFalse(LivePlaybackRoutes.needsRelay(context, url))
        LivePlaybackRoutes.relaySucceeded(context, url)
        assertTrue(LivePlaybackRoutes.needsRelay(context, url))
        // Adding a query string makes a different URL, so it has no flag.
        assertFalse(LivePlaybackRoutes.needsRelay(context, "$url?other"))
        // A success recorded eight days ago has expired.
        context.getSharedPreferences("live_playback_routes", 0).edit()
            .putAll(url, System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit()
        assertFalse(LivePlaybackRoutes.needsRelay(context, url))
        LivePlaybackRoutes.relaySucceeded(context, url)
        LivePlaybackRoutes.forget(context, url)
        assertFalse(LivePlaybackRoutes.needsRelay(context, url))
    }

    /**
     * The key is the lowercase hex SHA-256 of the URL's bytes, 64 characters long; the expiry
     * check only works if this matches the key LivePlaybackRoutes uses.
     */
    private fun android.content.SharedPreferences.Editor.putAll(url: String, at: Long) = apply {
        val key = java.security.MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        putLong(key, at)
    }
}
