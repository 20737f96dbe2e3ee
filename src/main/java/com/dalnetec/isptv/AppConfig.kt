package com.dalnetec.isptv

import android.content.Context

/** Panel and TMDB connection config, read from the string resources. */
object AppConfig {
    lateinit var panelUrl: String
        private set
    lateinit var apiKey: String
        private set
    lateinit var tmdbUrl: String
        private set
    lateinit var tmdbImageUrl: String
        private set

    /**
     * Must run before any of these is read; the lateinit properties throw until then.
     */
    fun init(context: Context) {
        panelUrl = context.getString(R.string.panel_url)
        apiKey = context.getString(R.string.panel_api_key)
        tmdbUrl = context.getString(R.string.tmdb_url)
        tmdbImageUrl = context.getString(R.string.tmdb_image_url)
    }
}
