/*
 * Renders one cast member as a narrow tile for a lazy list: a rounded 50 by 64 dp portrait above
 * the member's name. The instance holds the whole cast list, and each call to invoke picks one
 * member by index. The lazy list's item count must therefore not exceed the list size. The tile
 * shows the photo when one is given and the name's initial when it is not.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.dalnetec.isptv.data.tmdb.CastMember
import com.dalnetec.isptv.ui.theme.brandColor

/**
 * Called with a lazy item scope and an index. Lookup is a direct list access, so an index outside
 * items throws instead of drawing an empty tile.
 */
internal class DetailsItemContent(private val items: List<CastMember>) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            Column(
                Modifier.width(50.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Portrait
                Box(
                    modifier = Modifier
                        .size(width = 50.dp, height = 64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(brandColor("input", Color(0xFF232B3A))),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank or whitespace-only photo string counts as missing. Such a member
                    // gets the initial, and no image load is started for it.
                    if (item.photo.isNotBlank()) {
                        AsyncImage(
                            model = item.photo,
                            contentDescription = item.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Shows the first character of the name upper-cased, so "maria" gives "M".
                        // An empty name leaves the tinted box with empty text.
                        Text(
                            text = item.name.take(1).uppercase(),
                            color = brandColor("muted", Color(0xFF8A93A5)),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The name below is given a required width of 66 dp, wider than the 50 dp column.
                // It spills (66 − 50) / 2 = 8 dp past each side while staying centred under the
                // portrait. Long names wrap to two lines and then end in an ellipsis.
                Spacer(Modifier.height(4.dp))

                // Name
                Text(
                    modifier = Modifier.requiredWidth(66.dp),
                    text = item.name,
                    color = NovaTextDim,
                    fontSize = 9.5.sp,
                    fontFamily = LatoRegular,
                    textAlign = TextAlign.Center,
                    lineHeight = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
