/*
 * Binds one category to a no-argument callback that reports it as focused.
 */
package com.dalnetec.isptv.ui.home

import com.dalnetec.isptv.data.home.HomeCategory

/** Reports a focused category to [HomeViewModel.onCategoryFocused]. */
internal class CategoryFocusedAction(
    private val vm: HomeViewModel,
    private val cat: HomeCategory,
) : () -> Unit {
    override fun invoke() {
        // Only the category's id is passed on, not the category object.
        vm.onCategoryFocused(cat.id)
    }
}
