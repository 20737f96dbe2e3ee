/*
 * Callable that asks the grid view model to select this category's id.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.home.HomeCategory

private class CategorySelect(private val vm: GridViewModel, private val cat: HomeCategory) : () -> Unit {
    override fun invoke() = vm.selectCategory(cat.id)
}
