// Stand-in for the Xtream-codes server: player_api.php and the /live, /movie, /series stream paths.
package stubs

import kotlinx.serialization.json.*
import java.io.File

private val denied = obj("user_info" to obj("auth" to 0))

internal fun StubServer.xtream(q: Map<String, String>, d: JsonObject): Reply {
    val acc = account(d, q["username"], q["password"])
    val action = q["action"]
    val t = now()
    if (action == null) {
        acc ?: return Reply(200, denied)
        val exp = acc["exp_date"].long
        val st = if (acc["status"].str == "Active" && exp in 1..t) "Expired" else acc["status"].str
        return Reply(200, obj(
            "user_info" to obj("username" to acc["username"], "password" to acc["password"], "message" to "", "auth" to 1,
                "status" to st, "exp_date" to exp.toString(), "is_trial" to "0", "active_cons" to "0",
                "max_connections" to acc["max_connections"].str, "allowed_output_formats" to listOf("m3u8", "ts")),
            "server_info" to obj("url" to "127.0.0.1", "port" to port.toString(), "server_protocol" to "http",
                "timezone" to "UTC", "timestamp_now" to t)))
    }
    if (acc == null || !acc.usable()) return Reply(401, denied)
    fun section(a: String) = d[when { "live" in a -> "live"; "vod" in a -> "vod"; else -> "series" }].o
    fun items(a: String) = section(a)["streams"].a
    fun find(sec: String, key: String, id: String?) = d[sec].o["streams"].a.firstOrNull { it[key].str == id }
    return when (action) {
        "get_live_categories", "get_vod_categories", "get_series_categories" -> Reply(200, section(action)["categories"] ?: JsonArray(emptyList()))
        "get_live_streams", "get_vod_streams", "get_series" -> Reply(200, JsonArray(items(action)
            .filter { q["category_id"].isNullOrEmpty() || it["category_id"].str == q["category_id"] }
            .map { it.without("offline", "episodes", "backdrop", "cast", "director", "duration") }))
        "get_series_info" -> {
            val s = find("series", "series_id", q["series_id"]) ?: return notFound()
            Reply(200, obj(
                "info" to obj("name" to s["name"], "plot" to s["plot"], "cast" to s["cast"], "director" to s["director"], "genre" to s["genre"], "cover" to s["cover"],
                    "releaseDate" to s["releaseDate"], "rating" to s["rating"], "backdrop_path" to listOf(s["backdrop"])),
                "episodes" to (s["episodes"] ?: JsonObject(emptyMap()))))
        }
        "get_vod_info" -> {
            val v = find("vod", "stream_id", q["vod_id"]) ?: return notFound()
            Reply(200, obj(
                "info" to obj("name" to v["name"], "plot" to v["plot"], "cast" to v["cast"], "director" to v["director"], "genre" to v["genre"],
                    "movie_image" to v["stream_icon"], "duration" to v["duration"], "releasedate" to v["releasedate"],
                    "rating" to v["rating"], "backdrop_path" to listOf(v["backdrop"])),
                "movie_data" to obj("stream_id" to v["stream_id"], "name" to v["name"], "container_extension" to v["container_extension"],
                    "category_id" to v["category_id"], "stream_icon" to v["stream_icon"])))
        }
        "get_short_epg" -> {
            val limit = q["limit"]?.toIntOrNull() ?: 4
            val list = d["epg"].o[q["stream_id"] ?: ""].a
                .map { Triple(it, t + it["start"].long, t + it["stop"].long) }
                .filter { it.third > t }.sortedBy { it.second }.take(limit)
                .map { (e, a, b) -> obj("title" to e["title"], "description" to e["description"],
                    "start_timestamp" to a.toString(), "stop_timestamp" to b.toString()) }
            Reply(200, obj("epg_listings" to list))
        }
        else -> Reply(200, JsonArray(emptyList()))
    }
}

/** /live/u/p/id.ext, /u/p/id.ext (live without "/live"), /movie/u/p/id.ext, /series/u/p/episodeId.ext */
internal fun StubServer.stream(path: String, d: JsonObject): Reply {
    val seg = path.trim('/').split('/')
    val (kind, u, p, file) = when {
        seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> seg
        seg.size == 3 -> listOf("live") + seg
        else -> return notFound()
    }
    val acc = account(d, u, p)
    if (acc == null || !acc.usable()) return Reply(403, obj("error" to "forbidden"))
    val id = file.substringBeforeLast('.')
    val ext = file.substringAfterLast('.', "")
    val exists = when (kind) {
        "live" -> d["live"].o["streams"].a.any { it["stream_id"].str == id && it["offline"].str != "true" }
        "movie" -> d["vod"].o["streams"].a.any { it["stream_id"].str == id }
        else -> d["series"].o["streams"].a.any { s -> s["episodes"].o.values.any { eps -> eps.a.any { it["id"].str == id } } }
    }
    if (!exists) return notFound()
    val ts = kind == "live" || ext == "ts"
    return Reply(200, file = File(media, if (ts) "live.ts" else "movie.mp4"), type = if (ts) "video/mp2t" else "video/mp4")
}
