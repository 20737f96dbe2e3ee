package com.dalnetec.isptv.player

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * pollPending is reset in finally, so a poll that throws never blocks later polls.
 */
private fun pollPlayerTime(session: VlcPlayerSession, token: Int, pollPending: AtomicBoolean, counter: Ref.LongRef) {
    try {
        if (session.isCurrent(token)) {
            val player = session.player
            val media = player.media
            // Prefer decoded video frames, then decoded audio blocks, then the player time.
            val playerTime = try {
                // The media taken from the player is released after its stats are read, on every
                // path.
                val stats = media?.stats
                if (stats != null && stats.decodedVideo > 0) {
                    stats.decodedVideo.toLong()
                } else if (stats != null && stats.decodedAudio > 0) {
                    stats.decodedAudio.toLong()
                } else {
                    player.time
                }
            } finally {
                media?.release()
            }
            session.postIfCurrent(token) { counter.element = playerTime }
        }
    } finally {
        pollPending.set(false)
    }
}
