package com.dalnetec.isptv.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result for effects that have nothing to release.
 */
class OnDisposeEmpty : DisposableEffectResult {
  override fun dispose() {
    // Do nothing
  }
}
