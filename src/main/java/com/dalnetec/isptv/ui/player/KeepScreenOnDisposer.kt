package com.dalnetec.isptv.ui.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposer(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // The screen may turn off again once the player leaves composition.
        view.keepScreenOn = false
    }
}
