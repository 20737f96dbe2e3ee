package com.dalnetec.isptv.player

import android.content.Context

import org.videolan.libvlc.LibVLC

/**
 * Process-wide singleton [LibVLC] instance shared by contexts
 */
object VlcProvider {
  @Volatile private var instance: LibVLC? = null

  /**
   * The volatile read skips locking once created; the recheck under the lock keeps two threads
   * from both creating instances.
   */
  fun get(context: Context): LibVLC =
    instance ?: synchronized(this) {
      instance ?: LibVLC(
        context.applicationContext,
        arrayListOf(
          "--network-caching=1000",
          "--live-caching=1000",
          "--http-reconnect",
          "--clock-synchro=0",
          "--no-sub-autodetect-file",
          "--aout=android_audiotrack",
          "--audio-time-stretch",
        ),
      ).also { instance = it }
    }

  /**
   * Creates the LibVLC singleton on a background daemon thread, ignoring failures.
   */
  fun prewarm(context: Context) {
    // Skips the thread when already created; get() rechecks under the lock.
    if (instance != null) return
    Thread { runCatching { get(context) } }.apply { isDaemon = true }.start()
  }

  /** Returns the current instance or null if it has not been created yet. */
  fun peek(): LibVLC? = instance
}
