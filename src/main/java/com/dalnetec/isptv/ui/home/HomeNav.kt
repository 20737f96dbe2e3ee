package com.dalnetec.isptv.ui.home

/** Navigation intents for the home screen. */
sealed interface HomeNav {
    /** Go back to login. */
    data object ToLogin : HomeNav
}
