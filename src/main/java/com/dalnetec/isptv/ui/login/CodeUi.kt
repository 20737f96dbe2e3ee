package com.dalnetec.isptv.ui.login

/** State of the device-registration code box. */
data class CodeUi(
    val code: String = "--------",
    val status: String = "",
    val tone: CodeTone = CodeTone.NORMAL,
)
