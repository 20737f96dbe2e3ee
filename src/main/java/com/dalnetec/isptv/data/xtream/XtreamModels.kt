/*
 * Turns loosely typed JSON values into text or whole numbers, falling back to empty or zero.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.json.JsonElement

/**
 * Strips surrounding quotes; a missing value or JSON null gives "".
 */
fun JsonElement?.asText(): String {
    val raw = this?.toString()?.trim('"') ?: return ""
    return if (raw == "null") "" else raw
}

/**
 * Drops any fraction: "12.7" gives 12, and unparsable text gives 0.
 */
fun JsonElement?.asLong(): Long = asText().substringBefore('.').toLongOrNull() ?: 0L
