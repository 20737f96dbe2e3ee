/*
 * No-argument action that calls retry on the grid view model.
 */
package com.dalnetec.isptv.ui.grid

internal class RetryAction(private val vm: GridViewModel) : () -> Unit {
    override fun invoke() = vm.retry()
}
