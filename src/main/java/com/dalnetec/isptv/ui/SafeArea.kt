/*
 * Composition locals carry horizontal and vertical safe insets down the tree, reading 0.dp without
 * a provider.
 */
package com.dalnetec.isptv.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Insets seguros para TV.
 */
val LocalSafeInsetX = compositionLocalOf<Dp> { 0.dp }
val LocalSafeInsetY = compositionLocalOf<Dp> { 0.dp }
