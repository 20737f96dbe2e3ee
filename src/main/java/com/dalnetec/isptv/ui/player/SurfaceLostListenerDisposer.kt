package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.dalnetec.isptv.player.VlcPlayerSession

class SurfaceLostListenerDisposer(
    private val session: VlcPlayerSession,
) : DisposableEffectResult {
    // clear the surface-lost listener when the effect leaves composition
    override fun dispose() {
        // The session then no longer calls into a screen that has left composition.
        session.setSurfaceLostListener(null)
    }
}
