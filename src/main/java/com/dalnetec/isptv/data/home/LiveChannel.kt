/*
 * Serializable record of one live channel: id, name, icon, url and catId.
 */
package com.dalnetec.isptv.data.home

import kotlinx.serialization.Serializable

@Serializable
data class LiveChannel(val id: String, val name: String, val icon: String, val url: String, val catId: String)
