/*
 * Refreshes EPG data every 30 seconds for as long as the calling coroutine lives.
 */
package com.dalnetec.isptv.ui.home

import kotlinx.coroutines.delay

/** Refreshes due EPG data every 30 s until the coroutine ends. */
internal suspend fun refreshEpgLoop(vm: HomeViewModel) {
    try {
        while (true) {
            vm.refreshDueEpg()
            // Cancellation lands in this delay, which ends the loop through the finally block.
            delay(30_000L)
        }
    } finally {
        // Stop EPG refreshing once the loop is cancelled or fails.
        vm.stopEpgRefresh()
    }
}
