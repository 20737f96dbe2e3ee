// Stand-in for LibVLC's video layout and display manager, test class path only: see ../MediaPlayer.kt.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)

class DisplayManager
