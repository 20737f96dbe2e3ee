package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Begin a demo countdown: store the budget and stamp the start wall-clock time.
 */
fun setDemoTimerBlock(durationSeconds: Int):
    suspend MutablePreferences.() -> Unit {
    return {
        this[SessionStore.Keys.DEMO_DURATION_SEC] = durationSeconds
        // The start stamp is taken when the edit runs, not when the block is built.
        this[SessionStore.Keys.DEMO_START_EPOCH] = System.currentTimeMillis()
    }
}
