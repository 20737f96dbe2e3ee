/*
 * A stored no-argument callback that passes its fixed season to vm.selectSeason.
 */
package com.dalnetec.isptv.ui.details

private class SelectSeasonAction(
    private val vm: DetailsViewModel,
    private val season: String,
) : () -> Unit {
    override fun invoke() {
        vm.selectSeason(season)
    }
}
