package com.dalnetec.isptv.ui.player

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Hace `keepScreenOn = false` cuando el efecto se disposa. */
class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Lets the screen sleep again once the effect leaves composition.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
