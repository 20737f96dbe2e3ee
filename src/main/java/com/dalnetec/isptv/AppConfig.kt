package com.dalnetec.isptv

import android.content.Context

/** Panel connection config, read from the string resources. */
object AppConfig {
    lateinit var panelUrl: String
        private set
    lateinit var apiKey: String
        private set

    /**
     * Must run before panelUrl or apiKey is read; the lateinit properties throw until then.
     */
    fun init(context: Context) {
        panelUrl = context.getString(R.string.panel_url)
        apiKey = context.getString(R.string.panel_api_key)
    }
}
