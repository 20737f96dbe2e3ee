/*
 * Fetches artwork, title logos, season images and cast from TMDB over HTTP and turns its JSON into
 * full image URLs. Every request goes through get, which runs on the IO dispatcher and returns
 * null on any exception. Each public method parses the body into a JsonElement, picks a result,
 * joins the image base with a size segment such as w500, and stores the answer in its own
 * in-memory map. The maps are keyed by the lowercased output of cleanProgramTitle, so title
 * variants share one entry. The season methods first get a series id from resolveTvId, and
 * loginBackdrops runs fetchLogo for at most four titles at a time.
 */
package com.dalnetec.isptv.data.tmdb

import com.dalnetec.isptv.AppConfig
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Acceso a TMDB: backdrops del login, logos de título, arte, temporadas y reparto. */
class TmdbRepository {

    private val apiKey = "YOUR_TMDB_API_KEY"
    private val base = AppConfig.tmdbUrl
    private val img = AppConfig.tmdbImageUrl

    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Stores null as well as found art, so a title with no art is remembered as a miss; searchArt
     * tells a cached null from a missing key with containsKey.
     */
    private val artCache = mutableMapOf<String, TmdbArt?>()
    /**
     * Keyed "mediaType|lowercased title"; an empty string records that no logo was found, so that
     * lookup is not repeated.
     */
    private val titleLogoCache = mutableMapOf<String, String>()

    /**
     * Filled only after a non-empty build, so an empty or failed trending fetch is tried again on
     * the next call.
     */
    private var backdropsCache: List<TmdbBackdrop>? = null

    /**
     * Yields the body text, or null when building the URL, the call or reading the body throws;
     * the status code is not read.
     */
    private suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { it.body?.string() }
        }.getOrNull()
    }

    /** Backdrops grandes de tendencias del momento (URLs completas, tamaño w1280).
     *  Resuelve también el logo de cada título (Es/En). */
    suspend fun loginBackdrops(max: Int = 14): List<TmdbBackdrop> {
        // A cached list is returned as it is, whatever max is passed.
        backdropsCache?.let { return it }

        // Datos crudos de un backdrop (paths + textos), previos a resolver los logos.
        data class Raw(
            val backdrop: String,
            val poster: String,
            val title: String,
            val overview: String,
            val mediaType: String,
            val id: String,
        )

        // Only page 1 of the weekly trending list is requested, so max can never exceed that one
        // page's entries.
        val body = get("$base/trending/all/week?api_key=$apiKey&language=es-MX&page=1")
            ?: return emptyList()
        val results = runCatching {
            json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
        }.getOrNull() ?: return emptyList()

        val raw = results.mapNotNull { el ->
            val obj = el.jsonObject
            // A JSON null reads as the text "null" through jsonPrimitive.content, so that text is
            // rejected too. Entries are dropped before take(max), so max counts only entries with
            // a backdrop.
            val bd = obj["backdrop_path"]?.jsonPrimitive?.content ?: return@mapNotNull null
            if (bd.isBlank() || bd == "null") return@mapNotNull null
            val poster = obj["poster_path"]?.jsonPrimitive?.content ?: ""
            // Movies carry "title" and series carry "name"; a path "/a.jpg" becomes
            // "$img/w1280/a.jpg".
            Raw(
                backdrop = "$img/w1280$bd",
                poster = if (poster.isBlank() || poster == "null") "" else "$img/w500$poster",
                title = obj["title"]?.jsonPrimitive?.content
                    ?: obj["name"]?.jsonPrimitive?.content ?: "",
                overview = obj["overview"]?.jsonPrimitive?.content ?: "",
                mediaType = obj["media_type"]?.jsonPrimitive?.content ?: "movie",
                id = obj["id"]?.jsonPrimitive?.content ?: "",
            )
        }.take(max)

        // Resuelve el logo de cada backdrop (como máximo 4 en paralelo).
        val sem = Semaphore(4)
        // awaitAll keeps the order of raw, so backdrops stay in trending order. coroutineScope
        // returns only once every logo lookup has finished.
        val result = coroutineScope {
            raw.map { r ->
                async {
                    sem.withPermit {
                        // A blank id skips the images request and leaves the logo empty.
                        val logo = if (r.id.isBlank()) "" else fetchLogo(r.mediaType, r.id)
                        TmdbBackdrop(r.backdrop, r.poster, r.title, r.overview, logo)
                    }
                }
            }.awaitAll()
        }
        if (result.isNotEmpty()) backdropsCache = result
        return result
    }

    /** Mejor logo: Español → Inglés → cualquiera. */
    internal suspend fun fetchLogo(mediaType: String, id: String): String {
        // include_image_language with null also returns logos that carry no language tag.
        val body = get("$base/$mediaType/$id/images?api_key=$apiKey&include_image_language=es,en,null")
            ?: return ""
        val logos = runCatching {
            json.parseToJsonElement(body).jsonObject["logos"]?.jsonArray
        }.getOrNull()
        if (logos.isNullOrEmpty()) return ""
        // A null lang matches the first logo in the array, whatever its language.
        fun logoPath(lang: String?): String? =
            logos.firstOrNull {
                lang == null || it.jsonObject["iso_639_1"]?.jsonPrimitive?.content == lang
            }?.jsonObject?.get("file_path")?.jsonPrimitive?.content
        // With logos [en A, es B], B is returned even though A comes first.
        val path = logoPath("es") ?: logoPath("en") ?: logoPath(null) ?: return ""
        return "$img/w500$path"
    }

    /** Busca por nombre de canal/programa y devuelve SOLO el logo de TMDB (w500),
     *  o "" si no hay nada. Sin fallbacks a poster/backdrop. */
    suspend fun searchTitleLogo(rawTitle: String, mediaType: String): String {
        // Cleaning first lets "Show (HD)" and "Show" reach the same cache key.
        val title = cleanProgramTitle(rawTitle)
        if (title.isBlank()) return ""
        // mediaType is part of the key, so one title looked up as "series" and as a movie is
        // cached twice.
        val key = "$mediaType|${title.lowercase()}"
        titleLogoCache[key]?.let { return it }

        val encoded = URLEncoder.encode(title, "UTF-8")
        // A failed request leaves results null, so logo stays empty and that empty value is still
        // cached for this title.
        val body = get("$base/search/multi?api_key=$apiKey&language=es-MX&include_adult=false&query=$encoded")
        val results = body?.let {
            runCatching { json.parseToJsonElement(it).jsonObject["results"]?.jsonArray }.getOrNull()
        }

        // "series" maps to TMDB's "tv"; any other value is treated as "movie".
        val expectType = if (mediaType == "series") "tv" else "movie"
        // The sort puts true before false, so results of the expected type come first. Within each
        // group the search order is kept.
        var logo = ""
        // Probar candidatos del tipo esperado primero; paramos en el primero que dé logo.
        (results ?: JsonArray(emptyList()))
            .sortedByDescending { it.jsonObject["media_type"]?.jsonPrimitive?.content == expectType }
            .forEach { el ->
                if (logo.isNotBlank()) return@forEach
                val obj = el.jsonObject
                val mt = obj["media_type"]?.jsonPrimitive?.content ?: ""
                val id = obj["id"]?.jsonPrimitive?.content ?: ""
                // Person results and unknown types have no logos endpoint here and are skipped.
                if (mt != "movie" && mt != "tv") return@forEach
                if (id.isBlank()) return@forEach
                // Each candidate costs one images request until one yields a logo. After that, the
                // guard at the top of the lambda skips the rest, since forEach cannot break.
                logo = fetchLogo(mt, id)
            }

        titleLogoCache[key] = logo
        return logo
    }

    /** Busca por nombre y trae el arte (backdrop y poster, URLs completas). */
    suspend fun searchArt(rawTitle: String): TmdbArt? {
        val title = cleanProgramTitle(rawTitle)
        if (title.isBlank()) return null
        val key = title.lowercase()
        if (artCache.containsKey(key)) return artCache[key]

        val encoded = URLEncoder.encode(title, "UTF-8")
        val body = get("$base/search/multi?api_key=$apiKey&language=es-MX&include_adult=false&query=$encoded")
        val results = body?.let {
            runCatching { json.parseToJsonElement(it).jsonObject["results"]?.jsonArray }.getOrNull()
        }

        // Takes the first movie or tv hit that has a backdrop. The same backdrop path is passed at
        // w500 and w1280, then the poster at w342, or an empty string.
        val art: TmdbArt? = results?.firstNotNullOfOrNull { el ->
            val obj = el.jsonObject
            val mediaType = obj["media_type"]?.jsonPrimitive?.content ?: ""
            val bd = obj["backdrop_path"]?.jsonPrimitive?.content ?: ""
            if (mediaType != "movie" && mediaType != "tv") return@firstNotNullOfOrNull null
            if (bd.isBlank() || bd == "null") return@firstNotNullOfOrNull null
            val poster = obj["poster_path"]?.jsonPrimitive?.content ?: ""
            TmdbArt(
                "$img/w500$bd",
                "$img/w1280$bd",
                if (poster.isNotBlank() && poster != "null") "$img/w342$poster" else "",
            )
        }

        // A null result is cached too, including one caused by a failed request.
        artCache[key] = art
        return art
    }

    // Caches de TV: id de serie (title → id) y por temporada (poster del cartel / backdrop del episodio).
    private val tvIdCache = mutableMapOf<String, String>()
    /**
     * Both season caches are keyed "cleaned lowercase title|season number".
     */
    private val seasonPosterCache = mutableMapOf<String, String>()
    private val seasonBackdropCache = mutableMapOf<String, String>()

    /** Resuelve el id de TMDB de una serie por nombre (reutiliza una caché). */
    private suspend fun resolveTvId(rawTitle: String): String {
        val title = cleanProgramTitle(rawTitle)
        if (title.isBlank()) return ""
        val key = title.lowercase()
        tvIdCache[key]?.let { return it }

        val encoded = URLEncoder.encode(title, "UTF-8")
        val body = get("$base/search/multi?api_key=$apiKey&language=es-MX&include_adult=false&query=$encoded")
            ?: return ""
        val results = runCatching {
            json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
        }.getOrNull() ?: return ""

        // Only a tv result is taken: a movie's or person's id names no series on the tv endpoints.
        val id = (results.firstOrNull {
            it.jsonObject["media_type"]?.jsonPrimitive?.content == "tv"
        })?.jsonObject?.get("id")?.jsonPrimitive?.content
            ?: ""
        // A blank id is not cached, so a title with no tv match is searched again on every call.
        if (id.isNotBlank()) tvIdCache[key] = id
        return id
    }

    /** Poster (cartel) de una temporada, no landscape. */
    suspend fun seasonPoster(seriesTitle: String, seasonNumber: String): String {
        // " 02 " parses to 2 and shares a cache key with "2"; a value such as "S2" returns an
        // empty string.
        val sn = seasonNumber.trim().toIntOrNull() ?: return ""
        val key = "${cleanProgramTitle(seriesTitle).lowercase()}|$sn"
        seasonPosterCache[key]?.let { return it }

        val tvId = resolveTvId(seriesTitle)
        if (tvId.isBlank()) return ""
        // seasonBackdrop requests the same season URL separately; the two methods share no
        // response cache.
        val body = get("$base/tv/$tvId/season/$sn?api_key=$apiKey&language=es-MX") ?: return ""
        val poster = runCatching {
            json.parseToJsonElement(body).jsonObject["poster_path"]?.jsonPrimitive?.content
        }.getOrNull() ?: ""
        val url = if (poster.isNotBlank() && poster != "null") "$img/w780$poster" else ""
        // A season without a poster caches an empty string, but a failed request returns earlier
        // and is not cached.
        seasonPosterCache[key] = url
        return url
    }

    /** Backdrop (still) del primer episodio de la temporada que tenga imagen. */
    suspend fun seasonBackdrop(seriesTitle: String, seasonNumber: String): String {
        val sn = seasonNumber.trim().toIntOrNull() ?: return ""
        val key = "${cleanProgramTitle(seriesTitle).lowercase()}|$sn"
        seasonBackdropCache[key]?.let { return it }

        val tvId = resolveTvId(seriesTitle)
        if (tvId.isBlank()) return ""
        val body = get("$base/tv/$tvId/season/$sn?api_key=$apiKey&language=es-MX") ?: return ""
        val episodes = runCatching {
            json.parseToJsonElement(body).jsonObject["episodes"]?.jsonArray
        }.getOrNull()
        // Episodes are scanned in array order, and the first one with a usable still_path wins.
        val still = episodes?.firstNotNullOfOrNull { el ->
            val path = el.jsonObject["still_path"]?.jsonPrimitive?.content
            if (path.isNullOrBlank() || path == "null") null else path
        } ?: ""
        val url = if (still.isNotBlank()) "$img/w780$still" else ""
        seasonBackdropCache[key] = url
        return url
    }

    private val castCache = mutableMapOf<String, List<CastMember>>()

    /** Trae el reparto (actores principales) de un título por nombre. */
    suspend fun searchCast(rawTitle: String): List<CastMember> {
        val title = cleanProgramTitle(rawTitle)
        if (title.isBlank()) return emptyList()
        val key = title.lowercase()
        castCache[key]?.let { return it }

        // 1) Resolver el id (película o serie).
        val encoded = URLEncoder.encode(title, "UTF-8")
        val searchBody = get("$base/search/multi?api_key=$apiKey&language=es-MX&include_adult=false&query=$encoded")
            ?: return emptyList()
        val hits = runCatching {
            json.parseToJsonElement(searchBody).jsonObject["results"]?.jsonArray
        }.getOrNull() ?: return emptyList()
        // The first movie or tv hit is used with no preference between the two types, unlike
        // searchTitleLogo.
        val (mediaType, id) = hits.firstNotNullOfOrNull { el ->
            val o = el.jsonObject
            val mt = o["media_type"]?.jsonPrimitive?.content ?: ""
            if (mt != "movie" && mt != "tv") return@firstNotNullOfOrNull null
            mt to (o["id"]?.jsonPrimitive?.content ?: "")
        } ?: return emptyList()

        // A hit without an id returns here, before anything is cached.
        if (id.isBlank()) return emptyList()
        // 2) Créditos del elenco.
        val creditsBody = get("$base/$mediaType/$id/credits?api_key=$apiKey&language=es-MX")
            ?: return emptyList()
        val cast = runCatching {
            json.parseToJsonElement(creditsBody).jsonObject["cast"]?.jsonArray
        }.getOrNull() ?: return emptyList()

        // take(8) runs before the name filter, so an entry without a name leaves fewer than eight
        // members.
        val members = cast.take(8).mapNotNull { el ->
            val o = el.jsonObject
            val name = o["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val profile = o["profile_path"]?.jsonPrimitive?.content ?: ""
            CastMember(
                name = name,
                character = o["character"]?.jsonPrimitive?.content ?: "",
                photo = if (profile.isNotBlank() && profile != "null") "$img/w185$profile" else "",
            )
        }
        // An empty list is cached only when the credits parsed; earlier failures return without
        // caching.
        castCache[key] = members
        return members
    }

    /**
     * "Dune (2021) [HD] - Estreno" loses the parentheses, the brackets and ESTRENO, is cut at " -
     * ", and collapses to "Dune". The cut runs before whitespace is collapsed, so it needs a
     * literal space-dash-space. Episode tags such as "T2 E5" are also removed.
     */
    private fun cleanProgramTitle(raw: String): String {
        return raw
            .replace(Regex("\\(.*?\\)"), " ")
            .replace(Regex("\\[.*?]"), " ")
            .replace(Regex("(?i)\\b(HD|FHD|4K|VIVO|EN VIVO|ESTRENO)\\b"), " ")
            .replace(Regex("(?i)\\bT\\d+\\s*E\\d+\\b"), " ")
            .substringBefore(" - ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
