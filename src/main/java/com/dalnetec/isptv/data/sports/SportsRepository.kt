package com.dalnetec.isptv.data.sports

import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.panel.SportsConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Deportes: la configuración (ligas, `my_sports_url`, `api_key`) viene del panel a través de
 * [BrandingRepository.loadSports]; los eventos, del feed que esa configuración nombra.
 */
class SportsRepository(private val brandingRepository: BrandingRepository) {

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun config(): SportsConfig? = brandingRepository.loadSports()

    /** Partidos en vivo de todas las ligas. */
    suspend fun liveNow(): List<SportsEvent> = fetch("action" to "live")

    /** Partidos de una liga. */
    suspend fun events(leagueId: String): List<SportsEvent> = fetch("action" to "events", "league" to leagueId)

    // Any failure (no config, network, bad JSON) gives an empty list: the screen shows
    // "No hay eventos disponibles".
    private suspend fun fetch(vararg params: Pair<String, String>): List<SportsEvent> = withContext(Dispatchers.IO) {
        runCatching {
            val cfg = brandingRepository.sports.value ?: config() ?: return@runCatching emptyList()
            val url = cfg.mySportsUrl.toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("api_key", cfg.apiKey)
                ?.apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                ?.build() ?: return@runCatching emptyList()
            val body = http.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }.orEmpty()
            val events = json.parseToJsonElement(body).jsonObject["events"] ?: return@runCatching emptyList()
            json.decodeFromJsonElement(ListSerializer(SportsEvent.serializer()), events)
        }.getOrDefault(emptyList())
    }
}
