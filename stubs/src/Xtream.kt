// Stand-in for the Xtream-codes server: player_api.php and the /live, /movie, /series stream paths.
// A live stream is media/live.ts repeated without end; films and episodes are media/movie.mp4 or movie.ts.
package stubs

import kotlinx.serialization.json.*
import java.io.File
import java.io.OutputStream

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
            // No seasons list is returned here, unlike Xtream, whose get_series_info also carries
            // one beside info and episodes.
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
    // Only the credentials and account state are checked and max_connections is never enforced,
    // unlike Xtream, which turns away connections beyond that count.
    if (acc == null || !acc.usable()) return Reply(403, obj("error" to "forbidden"))
    val id = file.substringBeforeLast('.')
    val ext = file.substringAfterLast('.', "")
    val exists = when (kind) {
        "live" -> d["live"].o["streams"].a.any { it["stream_id"].str == id && it["offline"].str != "true" }
        "movie" -> d["vod"].o["streams"].a.any { it["stream_id"].str == id }
        else -> d["series"].o["streams"].a.any { s -> s["episodes"].o.values.any { eps -> eps.a.any { it["id"].str == id } } }
    }
    if (!exists) return notFound()
    // Every live request gets endless MPEG-TS whatever its extension, so a .m3u8 request gets no
    // HLS playlist, unlike Xtream.
    if (kind == "live") return Reply(200, type = "video/mp2t", body = { loopTs(File(media, "live.ts").readBytes(), it) })
    val ts = ext == "ts"
    return Reply(200, file = File(media, if (ts) "movie.ts" else "movie.mp4"), type = if (ts) "video/mp2t" else "video/mp4")
}

/**
 * A live source from a clip: writes the MPEG-TS [ts] again and again until the client goes, as one stream.
 * Each repeat's PCR, OPCR, PTS and DTS move on by the clip's duration and each PID's continuity counter
 * carries on.
 */
private fun loopTs(ts: ByteArray, out: OutputStream) {
    // The duration: from the earliest PTS to where the stream that ends last would have its next one.
    val first = HashMap<Int, Long>(); val last = HashMap<Int, Long>(); val step = HashMap<Int, Long>()
    for (o in 0..ts.size - 188 step 188) {
        val q = ptsAt(ts, o).takeIf { it >= 0 } ?: continue
        val pid = pid(ts, o); val t = stamp(ts, q)
        first.putIfAbsent(pid, t); last[pid]?.let { step[pid] = t - it }; last[pid] = t
    }
    val duration = last.maxOf { (pid, t) -> t + (step[pid] ?: 0) } - first.values.min()
    val cc = HashMap<Int, Int>()
    var shift = 0L
    while (true) {
        val b = ts.copyOf()
        for (o in 0..b.size - 188 step 188) {
            val pid = pid(b, o); val afc = (b[o + 3].toInt() shr 4) and 3
            // The counter goes up by one with each packet that carries a payload.
            val c = if (afc and 1 != 0) cc[pid]?.let { (it + 1) and 15 } ?: (b[o + 3].toInt() and 15) else cc[pid] ?: (b[o + 3].toInt() and 15)
            cc[pid] = c
            b[o + 3] = ((b[o + 3].toInt() and 0xF0) or c).toByte()
            if (afc and 2 != 0 && b[o + 4].toInt() != 0) {
                var q = o + 6
                if (b[o + 5].toInt() and 0x10 != 0) { shiftPcr(b, q, shift); q += 6 }
                if (b[o + 5].toInt() and 0x08 != 0) shiftPcr(b, q, shift)
            }
            val q = ptsAt(b, o)
            if (q >= 0) {
                setStamp(b, q, stamp(b, q) + shift)
                if (b[q - 2].toInt() and 0x40 != 0) setStamp(b, q + 5, stamp(b, q + 5) + shift)
            }
        }
        out.write(b); out.flush()
        shift += duration
    }
}

private fun pid(b: ByteArray, o: Int) = ((b[o + 1].toInt() and 0x1F) shl 8) or (b[o + 2].toInt() and 0xFF)

/** Where the PTS of the audio/video PES header starting in the packet at [o] is, or -1. */
private fun ptsAt(b: ByteArray, o: Int): Int {
    val afc = (b[o + 3].toInt() shr 4) and 3
    if (b[o + 1].toInt() and 0x40 == 0 || afc and 1 == 0) return -1
    val h = o + 4 + if (afc and 2 != 0) 1 + (b[o + 4].toInt() and 0xFF) else 0
    if (h + 19 > o + 188 || b[h].toInt() != 0 || b[h + 1].toInt() != 0 || b[h + 2].toInt() != 1) return -1
    val sid = b[h + 3].toInt() and 0xFF
    return if ((sid == 0xBD || sid in 0xC0..0xEF) && b[h + 7].toInt() and 0x80 != 0) h + 9 else -1
}

/** A 33-bit PTS/DTS in its 5 bytes with marker bits. */
private fun stamp(b: ByteArray, q: Int): Long =
    ((b[q].toLong() and 0x0E) shl 29) or ((b[q + 1].toLong() and 0xFF) shl 22) or ((b[q + 2].toLong() and 0xFE) shl 14) or
        ((b[q + 3].toLong() and 0xFF) shl 7) or ((b[q + 4].toLong() and 0xFF) shr 1)

private fun setStamp(b: ByteArray, q: Int, t: Long) {
    val v = t and 0x1FFFFFFFFL
    b[q] = ((b[q].toInt() and 0xF0) or ((v shr 29).toInt() and 0x0E) or 1).toByte()
    b[q + 1] = (v shr 22).toByte()
    b[q + 2] = ((v shr 14).toInt() or 1).toByte()
    b[q + 3] = (v shr 7).toByte()
    b[q + 4] = ((v shl 1).toInt() or 1).toByte()
}

/** Moves a PCR/OPCR's 33-bit base (90 kHz) on by [d]; its extension stays. */
private fun shiftPcr(b: ByteArray, q: Int, d: Long) {
    val base = ((((b[q].toLong() and 0xFF) shl 25) or ((b[q + 1].toLong() and 0xFF) shl 17) or ((b[q + 2].toLong() and 0xFF) shl 9) or
        ((b[q + 3].toLong() and 0xFF) shl 1) or ((b[q + 4].toLong() and 0xFF) shr 7)) + d) and 0x1FFFFFFFFL
    b[q] = (base shr 25).toByte(); b[q + 1] = (base shr 17).toByte(); b[q + 2] = (base shr 9).toByte(); b[q + 3] = (base shr 1).toByte()
    b[q + 4] = (((base.toInt() and 1) shl 7) or (b[q + 4].toInt() and 0x7F)).toByte()
}
