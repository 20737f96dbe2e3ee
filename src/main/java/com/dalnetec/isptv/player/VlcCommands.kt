/*
 * Shares a main-thread Handler, a Mutex, and a scope that runs on one daemon thread named
 * "lifetv-vlc", so work launched in that scope runs one task at a time. The SupervisorJob keeps
 * one failing child from cancelling the others.
 */
package com.dalnetec.isptv.player

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex

internal object VlcCommands {
    val main = Handler(Looper.getMainLooper())
    val mutex = Mutex()
    val scope = CoroutineScope(
        SupervisorJob() + Executors.newSingleThreadExecutor { r ->
            Thread(r, "lifetv-vlc").apply { isDaemon = true }
        }.asCoroutineDispatcher(),
    )
}
