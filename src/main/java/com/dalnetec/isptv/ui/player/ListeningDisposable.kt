package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

/** Disposes by clearing [listening] so in-flight VLC callbacks no-op. */
class ListeningDisposable(
    private val listening: Ref.BooleanRef,
) : DisposableEffectResult {
    /**
     * After this, pending AudioOptionsLoader posts return without touching state.
     */
    override fun dispose() { listening.element = false }
}
