package com.dalnetec.isptv.ui.login

/** Tone of the device-code status line. */
enum class CodeTone { NORMAL, GENERATING, SUCCESS, ERROR }
