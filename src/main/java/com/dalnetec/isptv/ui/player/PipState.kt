package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-wide observable player state used for Picture-in-Picture decisions. */
object PipState {
    /** True while the mobile player effects are active. */
    var playerActive by mutableStateOf(false)

    /** True while the Activity is in Picture-in-Picture mode. */
    var inPip by mutableStateOf(false)
}
