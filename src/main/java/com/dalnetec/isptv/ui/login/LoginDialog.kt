package com.dalnetec.isptv.ui.login

/** Diálogos/estados transitorios de la pantalla de login. */
sealed interface LoginDialog {
    /** Verificación en curso. */
    data object Busy : LoginDialog

    /** Un mensaje genérico con un título. */
    data class Message(val title: String, val message: String) : LoginDialog

    /** Demo ya usado, con su código y texto a mostrar. */
    data class DemoUsed(val code: String, val message: String) : LoginDialog
}
