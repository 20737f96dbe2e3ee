/*
 * Remembers, for each URL, when relayed playback last succeeded, in private SharedPreferences
 * keyed by a SHA-256 hex digest of the URL. relaySucceeded stamps the current time, needsRelay
 * honours a stamp for seven days, and forget removes it.
 */
package com.dalnetec.isptv.player

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

/** Persistently remembers which stream URLs need to route through the live relay. */
object LivePlaybackRoutes {
    private const val PREFS = "live_playback_routes"
    private const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(url: String): String {
        // Hashing gives a fixed 64-character key.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun needsRelay(context: Context, url: String): Boolean {
        if (url.isBlank()) return false
        val recordedAt = prefs(context).getLong(key(url), 0L)
        val age = System.currentTimeMillis() - recordedAt
        // A missing key reads as 0, so age equals the current time and far exceeds seven days. A
        // stamp in the future gives a negative age; both cases return false.
        return age in 0 until MAX_AGE_MS
    }

    fun relaySucceeded(context: Context, url: String) {
        if (url.isBlank()) return
        prefs(context).edit().putLong(key(url), System.currentTimeMillis()).apply()
    }

    fun forget(context: Context, url: String) {
        prefs(context).edit().remove(key(url)).apply()
    }
}
