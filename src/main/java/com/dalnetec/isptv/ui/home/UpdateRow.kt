/*
 * Pairs an update state with a count; a new instance with no arguments starts as LOADING with a
 * count of zero.
 */
package com.dalnetec.isptv.ui.home

data class UpdateRow(
    val state: UpdateRowState = UpdateRowState.LOADING,
    val count: Int = 0,
)
