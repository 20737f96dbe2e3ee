package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.home.HomeCategory

/**
 * Category-chip click: selects [cat] in [vm].
 */
internal class SelectCategoryAction(
    private val vm: GridViewModel,
    private val cat: HomeCategory,
) : () -> Unit {
    /**
     * CategoryChipItem remembers one instance per vm and cat pair.
     */
    override fun invoke() { vm.selectCategory(cat.id) }
}
