package com.dalnetec.isptv.ui

import android.content.Context
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import kotlinx.coroutines.runBlocking

/** The stand-in's design loaded and its demo1 account saved, as after a manual login. */
fun loggedIn(context: Context): Pair<SessionStore, BrandingRepository> {
    AppConfig.init(context)
    val session = SessionStore(context)
    val branding = BrandingRepository(context)
    runBlocking {
        session.clearSession()
        session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
        branding.load()
    }
    return session to branding
}
