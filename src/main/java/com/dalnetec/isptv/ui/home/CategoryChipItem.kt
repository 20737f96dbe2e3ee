package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnetec.isptv.data.home.HomeCategory

private class CategoryChipItem(
    private val items: List<HomeCategory>,
    private val vm: HomeViewModel,
    private val colors: HomeColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Selection is read from the view model at each composition, so changing selectedCatId
        // restyles every chip.
        val isSelected = cat.id == vm.selectedCatId
        // Clip precedes background so the fill is rounded. The end gap lies outside the tappable
        // area, while the inner padding stays inside it and inside the fill.
        Text(
            text = cat.name,
            modifier = Modifier
                .padding(end = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isSelected) colors.tvFocus else Color(0x14FFFFFF))
                .clickable { vm.selectCategory(cat.id) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (isSelected) colors.tvFocusText else colors.tvText,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
