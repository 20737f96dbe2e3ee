package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Zero-argument callback that hands its captured view model, navigation controller and four states
 * to livePlayerLambda5.
 */
class LivePlayerScreenLambda5(
    private val model: LivePlayerViewModel,
    private val controller: NavController,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<List<AudioOption>>,
    private val state3: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        return livePlayerLambda5(model, controller, state, state1, state2, state3)
    }
}
