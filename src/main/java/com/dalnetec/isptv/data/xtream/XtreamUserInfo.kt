/*
 * Decodes a user-info JSON object, with defaults for absent keys, keeping fields whose JSON type
 * may vary as raw elements and exposing text views of them.
 */
package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamUserInfo(
    val username: String = "",
    val password: String = "",
    val auth: JsonElement? = null,
    val status: String = "",
    @SerialName("exp_date") private val rawExpDate: JsonElement? = null,
    @SerialName("max_connections") private val rawMaxConnections: JsonElement? = null,
    @SerialName("active_cons") val activeCons: JsonElement? = null
) {
    /**
     * True only when the auth text is exactly "1" or "true"; any other text counts as not
     * authenticated.
     */
    val isAuthenticated: Boolean get() = auth.asText() in listOf("1", "true")
    val expDate: String get() = rawExpDate.asText()
    val maxConnections: String get() = rawMaxConnections.asText()
}
