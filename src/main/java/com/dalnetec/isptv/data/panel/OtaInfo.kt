/*
 * Serializable update record whose fields all have defaults, so missing keys decode to zero, empty
 * or false.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

@Serializable
data class OtaInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val changelog: String = "",
    val force: Boolean = false,
)
