// Stand-in for LibVLC's interfaces (org.videolan.libvlc.interfaces), test class path only: see
// ../MediaPlayer.kt. Only the members the app calls.
package org.videolan.libvlc.interfaces

import android.content.Context

abstract class AbstractVLCEvent(@JvmField val type: Int) {
    interface Listener<T : AbstractVLCEvent> {
        fun onEvent(event: T)
    }
}

interface ILibVLC {
    fun getAppContext(): Context
}

interface IMedia {
    fun addOption(option: String)
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean)
    fun getStats(): Stats?
    fun release()

    /** Counts of what the stand-in player has read so far (PES starts stand for decoded units). */
    class Stats(@JvmField val decodedVideo: Int, @JvmField val decodedAudio: Int)
}

interface IVLCVout {
    fun addCallback(callback: Callback)
    fun removeCallback(callback: Callback)
    fun areViewsAttached(): Boolean
    fun detachViews()

    interface Callback {
        fun onSurfacesCreated(vlcVout: IVLCVout)
        fun onSurfacesDestroyed(vlcVout: IVLCVout)
    }
}
