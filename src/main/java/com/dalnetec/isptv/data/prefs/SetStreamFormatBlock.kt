package com.dalnetec.isptv.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the stream format setting. */
fun setStreamFormatBlock(value: String): suspend MutablePreferences.() -> Unit =
    { this[SessionStore.Keys.STREAM_FORMAT] = value }
