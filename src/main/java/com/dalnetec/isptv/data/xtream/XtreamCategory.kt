/*
 * Decodes one category entry; category_id is kept as a raw JSON element, so any JSON form decodes,
 * and is read as text through asText.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamCategory(
    @SerialName("category_id") private val rawCategoryId: JsonElement? = null,
    @SerialName("category_name") val categoryName: String = "",
) {
    val categoryId: String get() = rawCategoryId.asText()
}
