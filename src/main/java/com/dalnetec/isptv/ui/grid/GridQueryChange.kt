/*
 * Forwards each new search text to the grid view model's query handler.
 */
package com.dalnetec.isptv.ui.grid

internal class GridQueryChange(private val vm: GridViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onQueryChange(v)
}
