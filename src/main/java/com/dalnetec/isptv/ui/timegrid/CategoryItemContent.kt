package com.dalnetec.isptv.ui.timegrid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Draws the category at items[index] as a focusable, clickable single-line label.
 */
class CategoryItemContent(
        private val items: List<HomeCategory>,
        private val vm: TimeGridViewModel,
        private val colors: HomeColors,
        private val selectedCatFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Per-row focus flag kept across recompositions; it drives the text colour and the
        // background.
        var focused by remember { mutableStateOf(false) }
        val selected = category.id == vm.selectedCatId
        Text(
                category.name,
                color =
                        when {
                            // Focus is checked before selection, so a focused selected row shows
                            // focus colours.
                            focused -> colors.tvFocusText
                            selected -> brandColor("text", Color.White)
                            else -> colors.tvText.copy(alpha = 0.8f)
                        },
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier =
                        Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (focused) colors.tvFocus else Color.Transparent)
                                .let {
                                    // Only the selected row carries the requester, so requesting
                                    // focus lands on the current category. If no row matches
                                    // selectedCatId, nothing holds it.
                                    if (selected) it.focusRequester(selectedCatFocus) else it
                                }
                                .onFocusChanged {
                                    focused = it.isFocused
                                    // Only gaining focus notifies the view model. Selection goes
                                    // through selectCategory on click.
                                    if (it.isFocused) vm.onCategoryFocused(category.id)
                                }
                                .clickable { vm.selectCategory(category.id) }
                                .padding(horizontal = 14.dp, vertical = 11.dp),
        )
    }
}
