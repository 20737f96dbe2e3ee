/*
 * Serializable app settings whose fields fall back to empty strings, and ota to null, when missing
 * from the input.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

@Serializable
data class AndroidConfig(
    val appName: String = "", val splash: String = "", val icon: String = "", val ota: OtaInfo? = null
)
