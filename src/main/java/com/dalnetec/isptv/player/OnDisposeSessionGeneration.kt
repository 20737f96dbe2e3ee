package com.dalnetec.isptv.player

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeSessionGeneration(
  private val session: VlcPlayerSession,
  private val token: Int,
) : DisposableEffectResult {
  override fun dispose() {
    // A stale token does nothing; only the current generation advances.
    if (session.isCurrent(token)) {
      session.nextGeneration()
    }
  }
}
