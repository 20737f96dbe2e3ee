package com.dalnetec.isptv.data.panel

import com.dalnetec.isptv.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Periodically re-checks the activation code's device status and reports back to the caller when the
 * panel marks it deactivated.
 */
class DeviceHeartbeat(
    private val api: PanelApi,
    private val scope: CoroutineScope,
    private val intervalSeconds: Long = 30,
) {
    private var job: Job? = null

    fun start(activationCode: String, onDeactivated: () -> Unit) {
        if (activationCode.isBlank()) return
        // Cancels any earlier loop so only one poll runs per instance.
        stop()
        job = scope.launch {
            while (true) {
                // Waits before the first check; the default 30 gives 30,000 ms.
                delay(intervalSeconds * 1000)
                val status = runCatching { api.deviceStatus(AppConfig.apiKey, activationCode).status }.getOrNull()
                if (status == "deactivated") {
                    onDeactivated()
                    // Ends the loop so onDeactivated fires at most once per start.
                    return@launch
                }
                // transient errors (network blip) are ignored — try again next tick
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
