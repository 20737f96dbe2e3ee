package com.dalnetec.isptv.ui.splash

/** What the splash shows: the intro video, the loading logo, or an error with retry. */
sealed interface SplashUiState {
    data class Intro(val url: String) : SplashUiState
    data object Loading : SplashUiState
    data class Error(val message: String) : SplashUiState
}
