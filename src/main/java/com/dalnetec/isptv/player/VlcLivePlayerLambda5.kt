package com.dalnetec.isptv.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures every VlcLivePlayer argument so the composable can be called again with the same
 * values.
 */
class VlcLivePlayerLambda5(
    private val url: String,
    private val modifier: Modifier,
    private val title: String,
    private val description: String,
    private val flag: Boolean,
    private val onPlayerStatus: (PlaybackStatus) -> Unit,
    private val onError: () -> Unit,
    private val onRetry: () -> Unit,
    private val retries: Int,
    private val onClose: () -> Unit,
    private val onTrack: (Int) -> Unit,
    private val widthPx: Int,
    private val heightPx: Int,
    private val index: Int
) : kotlin.jvm.functions.Function2<Composer?, Int?, kotlin.Unit> {
    /**
     * Only the composer comes from the caller; p2 is ignored.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        VlcLivePlayer(
            url,
            modifier,
            title,
            description,
            flag,
            onPlayerStatus,
            onError,
            onRetry,
            retries,
            onClose,
            onTrack,
            widthPx,
            heightPx,
            index,
            p1,
            androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1)
        )
    }
}
