package com.dalnetec.isptv.ui.login

/** Destino de navegación de la pantalla de login. */
sealed interface LoginNav {
    /** Al home. */
    data object ToHome : LoginNav

    /** A la pantalla de advertencia con el estado recibido. */
    data class ToWarning(val status: String) : LoginNav
}
