package com.dalnetec.isptv.player

import android.content.Context
import org.videolan.libvlc.LibVLC

/**
 * Always passes the application context to VlcProvider, whatever context the caller holds.
 */
private fun loadLibVlc(context: Context): LibVLC = VlcProvider.get(context.applicationContext)
