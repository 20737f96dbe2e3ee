/*
 * Binds one category to a no-argument callback that selects it by id.
 */
package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.HomeCategory

/** Selects the category through [HomeViewModel.selectCategory]. */
internal class CategorySelectedAction(
    private val vm: HomeViewModel,
    private val cat: HomeCategory,
) : () -> Unit {
    override fun invoke() {
        // The id is read from the captured category each time the callback runs.
        vm.selectCategory(cat.id)
    }
}
