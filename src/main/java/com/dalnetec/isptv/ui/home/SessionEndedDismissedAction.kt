/*
 * Lets a caller pass the session-ended dismissal around as a plain no-argument function value.
 */
package com.dalnetec.isptv.ui.home

/** Forwards to [HomeViewModel.onSessionEndedDismissed]. */
internal class SessionEndedDismissedAction(
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.onSessionEndedDismissed()
    }
}
