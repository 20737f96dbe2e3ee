package com.dalnetec.isptv.ui.settings

/**
 * Counts and expiry are kept as text, unparsed; every field has a default, so it builds with no
 * arguments.
 */
private data class MobileAccountData(
    val user: String = "",
    val expires: String = "",
    val device: String = "",
    val connections: String = "",
    val maxConnections: String = "",
    val serial: String = "",
    val activationCode: String = "",
)
