package com.dalnetec.isptv.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class OnDisposeSessionAndCallbacks(
  private val session: VlcPlayerSession?,
  private val readyCallbackDelegate: State<(Nothing?) -> Unit>,
  private val sessionCallbackDelegate: State<(Nothing?) -> Unit>,
) : DisposableEffectResult {
  /**
   * Clears both callbacks with null before closing the session; a null session skips only the
   * close.
   */
  override fun dispose() {
    readyCallbackDelegate.value.invoke(null)
    sessionCallbackDelegate.value.invoke(null)
    session?.close()
  }
}
