package com.dalnetec.isptv.ui.common

/*
 * Counts and expiry are kept as text, unparsed; every field has a default, so it builds with no
 * arguments.
 */
/** Datos de la cuenta */
internal data class AccountData(
    val user: String = "",
    val expires: String = "",
    val device: String = "",
    val connections: String = "",
    val maxConnections: String = "",
    val serial: String = "",
    val activationCode: String = "",
    val loaded: Boolean = false
)
