/*
 * Draws a focusable, clickable row for one season in a lazy list, reading the season label by
 * index from items and the current selection from the view model. The row's own focus state and
 * the selection together decide its background, text color and font weight, and moving focus onto
 * a row updates the selected season.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Body of one season entry in the seasons list.
 * Focusing or clicking the entry selects its season; the selected
 * season uses [seasonsFocus] as its focus requester.
 */
internal class SeasonListItem(
    private val items: List<String>,
    private val vm: DetailsViewModel,
    private val seasonsFocus: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val s = items[index]
        // Remembered per row so focus survives recomposition; it drives the highlight background,
        // text color and bold font.
        val sFocused = remember { mutableStateOf(false) }
        val sSelected = s == vm.selectedSeason
        // Only the selected row attaches the shared seasonsFocus requester, so requesting it lands
        // on whichever season is selected; other rows get their own requester.
        val sReq = if (sSelected) seasonsFocus else remember { FocusRequester() }
        Text(
            text = "Temporada $s",
            modifier = Modifier
                .width(270.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (sFocused.value) {
                        Color(
                            0xFF222A38,
                        )
                    } else {
                        Color.Transparent
                    },
                )
                .focusRequester(sReq)
                .onFocusChanged(
                    remember(vm, s) {
                        { st: FocusState ->
                            sFocused.value = st.isFocused
                            // Losing focus only clears the highlight, so the last focused season
                            // stays selected after focus leaves the list.
                            if (st.isFocused) {
                                vm.selectSeason(s)
                            }
                        }
                    },
                )
                .clickable(onClick = remember(vm, s) { { vm.selectSeason(s) } })
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = when {
                // Focus beats selection: a row that is both focused and selected uses the brand
                // text color, not the selected grey.
                sFocused.value -> brandColor("text", Color.White)
                sSelected -> Color(0xFFD8DEE8)
                else -> brandColor("muted", Color(0xFF8A93A5))
            },
            fontSize = 14.sp,
            fontFamily = if (sFocused.value || sSelected) EpLatoBold else EpLatoRegular,
            maxLines = 1,
        )
    }
}
