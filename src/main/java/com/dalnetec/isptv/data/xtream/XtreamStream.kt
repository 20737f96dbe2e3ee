/*
 * Holds one Xtream stream or series entry decoded from JSON, keeping loosely typed fields as
 * JsonElement so either numbers or strings decode, and turns category, EPG channel and release
 * date into text through asText.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so entries that lack any key still decode.
 */
@Serializable
data class XtreamStream(
    val name: String = "",
    @SerialName("stream_id") val streamId: JsonElement? = null,
    @SerialName("series_id") val seriesId: JsonElement? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val cover: String? = null,
    val rating: JsonElement? = null,
    val year: JsonElement? = null,
    private val releasedate: JsonElement? = null,
    val genre: String? = null,
    val plot: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("epg_channel_id") private val rawEpgChannelId: JsonElement? = null,
    @SerialName("tv_archive") val tvArchive: JsonElement? = null,
    @SerialName("category_id") private val rawCategoryId: JsonElement? = null
) {
    /**
     * Recomputed on each access from the private raw fields, so callers see Strings rather than
     * JSON.
     */
    val categoryId: String? get() = rawCategoryId.asText()
    val epgChannelId: String? get() = rawEpgChannelId.asText()
    val releaseDateText: String get() = releasedate.asText()
}
