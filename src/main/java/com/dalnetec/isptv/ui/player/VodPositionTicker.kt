package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableLongState
import com.dalnetec.isptv.player.VlcPlayerSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.videolan.libvlc.MediaPlayer

/**
 * Progress tick: capture the player position, publish position and duration
 * through [VlcPlayerSession.postIfCurrent], persist every 10th tick.
 * [pending] is cleared when the tick is done.
 */
internal class VodPositionTicker(
    private val snapshot: VodPlaybackSnapshot,
    private val session: VlcPlayerSession,
    private val token: Int,
    private val positionMsState: MutableLongState,
    private val durationMsState: MutableLongState,
    private val ticks: Ref.IntRef,
    private val pending: AtomicBoolean,
) {
    operator fun invoke(player: MediaPlayer) {
        try {
            snapshot.capture(player)
            // Copied to locals so the posted block publishes this tick's values, not ones captured
            // later.
            val position = snapshot.position
            val durationMs = snapshot.duration
            session.postIfCurrent(token) {
                positionMsState.longValue = position
                durationMsState.longValue = durationMs
            }
            ticks.element++
            if (ticks.element % 10 == 0) {
                snapshot.persist()
            }
        } finally {
            // Cleared even when capture or persist throws, so a failed tick does not block later
            // ones.
            pending.set(false)
        }
    }
}
