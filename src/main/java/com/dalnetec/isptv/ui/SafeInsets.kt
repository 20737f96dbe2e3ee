/*
 * Bundles horizontal (x) and vertical (y) insets into one value-compared holder.
 */
package com.dalnetec.isptv.ui

import androidx.compose.ui.unit.Dp

data class SafeInsets(val x: Dp, val y: Dp)
