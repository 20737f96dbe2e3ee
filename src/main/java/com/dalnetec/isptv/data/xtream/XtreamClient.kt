/*
 * Creates Retrofit-backed XtreamApi proxies and caches them by normalised server URL; all of them
 * share one lenient Json converter and one OkHttpClient with 15 s connect and 30 s read timeouts,
 * so repeated calls for the same server reuse one proxy.
 */
package com.dalnetec.isptv.data.xtream

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** One [XtreamApi] per server base URL, on a shared client. */
object XtreamClient {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val apis = ConcurrentHashMap<String, XtreamApi>()

    /** Retrofit needs a base URL ending in "/". */
    fun api(serverUrl: String): XtreamApi = apis.getOrPut(serverUrl.trimEnd('/') + "/") {
        // Under a race, getOrPut on a ConcurrentMap may build more than one proxy for a key, but
        // only one is kept in the map.
        Retrofit.Builder()
            .baseUrl(serverUrl.trimEnd('/') + "/")
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(XtreamApi::class.java)
    }
}
