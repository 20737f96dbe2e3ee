package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableState
import com.dalnetec.isptv.player.VlcPlayerSession
import kotlin.jvm.internal.Ref
import org.videolan.libvlc.MediaPlayer

/**
 * Reads the player's audio tracks and posts them through
 * [VlcPlayerSession.postIfCurrent] for [token].
 */
internal class AudioOptionsLoader(
    private val owner: VlcPlayerSession,
    private val token: Int,
    private val listening: Ref.BooleanRef,
    private val showAudioDialog: MutableState<Boolean>,
    private val audioOptions: MutableState<List<AudioOption>>,
    private val audioOptionsGeneration: MutableState<Int>,
    private val audioOptionsLoading: MutableState<Boolean>,
) : suspend (MediaPlayer) -> Unit {
    override suspend operator fun invoke(p: MediaPlayer) {
        // The tracks are read before posting, so a stale token still costs the read but publishes
        // nothing.
        val opts = vlcAudioOptions(p)
        owner.postIfCurrent(token) {
            // Publish only while still listening and the dialog is still open.
            if (!listening.element) return@postIfCurrent
            // A closed dialog drops the result and leaves audioOptionsLoading as it was.
            if (!showAudioDialog.value) return@postIfCurrent
            audioOptions.value = opts
            // Tag the result with the request token it answers.
            audioOptionsGeneration.value = token
            // Loading is cleared only when options are actually published.
            audioOptionsLoading.value = false
        }
    }
}
