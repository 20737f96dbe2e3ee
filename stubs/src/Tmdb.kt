// Stand-in for the TMDB API (/tmdb/3/...); its images are served by StubServer under /tmdb/t/p/{size}/{file}.
package stubs

import kotlinx.serialization.json.*

internal fun StubServer.tmdb(path: String, q: Map<String, String>, d: JsonObject): Reply {
    if (q["api_key"].isNullOrBlank())
        return Reply(401, obj("status_code" to 7, "status_message" to "Invalid API key: You must be granted a valid key.", "success" to false))
    val titles = d["tmdb"].o["titles"].a
    // Results always come back as a single page holding every match, and any page query is
    // ignored, unlike TMDB, which splits results into pages of 20.
    fun page(list: List<JsonObject>) = Reply(200, obj("page" to 1, "results" to list.map { it.without("logos", "seasons", "cast") },
        "total_pages" to 1, "total_results" to list.size))
    val seg = path.trim('/').split('/')
    if (path == "/trending/all/week") return page(titles)
    if (path == "/search/multi") {
        val query = q["query"]?.trim() ?: ""
        return page(if (query.isEmpty()) emptyList() else titles.filter { (it["title"].str + it["name"].str).contains(query, true) })
    }
    val missing = Reply(404, obj("status_code" to 34, "status_message" to "The resource you requested could not be found.", "success" to false))
    if (seg.size < 3) return missing
    val title = titles.firstOrNull { it["media_type"].str == seg[0] && it["id"].str == seg[1] } ?: return missing
    return when {
        seg.size == 3 && seg[2] == "images" -> Reply(200, obj("id" to title["id"], "backdrops" to emptyList<Any>(), "posters" to emptyList<Any>(),
            "logos" to (title["logos"] ?: JsonArray(emptyList()))))
        seg.size == 3 && seg[2] == "credits" -> Reply(200, obj("id" to title["id"], "cast" to (title["cast"] ?: JsonArray(emptyList()))))
        seg.size == 4 && seg[2] == "season" -> title["seasons"].o[seg[3]]?.let {
            Reply(200, JsonObject(it.o + ("season_number" to JsonPrimitive(seg[3].toIntOrNull() ?: 0))))
        } ?: missing
        else -> missing
    }
}
