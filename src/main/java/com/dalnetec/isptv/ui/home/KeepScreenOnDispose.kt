/*
 * Turns off the keep-screen-on flag once the owning disposable effect is disposed.
 */
package com.dalnetec.isptv.ui.home

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the view's keep-screen-on flag when the effect is disposed.
 */
internal class KeepScreenOnDispose(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
