package com.dalnetec.isptv.ui.timegrid

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears keepScreenOn when the effect leaves composition, even if something else set it.
 */
class KeepScreenOnRelease(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
