/*
 * Decoration for the grid search field that shows a muted placeholder while the view model's query
 * is empty.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.ui.theme.brandColor

internal class GridSearchPlaceholder(private val vm: GridViewModel) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The placeholder is emitted before inner, and inner is always drawn whether or not the
        // query is empty.
        if (vm.query.isEmpty()) {
            Text("Buscar...", color = brandColor("muted", Color(0xFF8A93A5)), fontSize = 14.sp)
        }
        inner()
    }
}
