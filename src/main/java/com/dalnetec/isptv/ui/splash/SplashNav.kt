/*
 * Splash exit destinations; ToWarning carries a status string.
 */
package com.dalnetec.isptv.ui.splash

sealed interface SplashNav {
    data object ToLogin : SplashNav
    data object ToHome : SplashNav
    data class ToWarning(val status: String) : SplashNav
}
