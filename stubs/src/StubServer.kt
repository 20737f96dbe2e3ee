// Stand-in HTTP server for the app's network back ends: the panel, the Xtream-codes server,
// the TMDB API and the sports events feed, all on one port bound to 127.0.0.1.
// Data comes from one editable JSON file (re-read when it changes); media from media/ next to it
// (how the media was made: media/MAKE.txt).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** An answer: JSON, a file (with ranges), or a [body] written without length until the client goes. */
class Reply(val code: Int, val json: JsonElement? = null, val file: File? = null, val type: String = "application/json; charset=utf-8",
    val body: ((OutputStream) -> Unit)? = null)

class StubServer(private val dataFile: File, val port: Int = 8089) {
    val media = File(dataFile.absoluteFile.parentFile, "media")
    private var server: HttpServer? = null
    private var root = JsonObject(emptyMap())
    private var stamp = -1L

    // Panel state, kept in memory for the life of this instance.
    internal class Code(val code: String, val issued: Long) { var user: String? = null }
    internal val codes = HashMap<String, Code>()
    internal val deviceCodes = HashMap<String, String>() // mac -> code
    internal val revoked = HashSet<String>()
    internal val demoUsed = HashSet<String>()
    internal val demoAccounts = mutableListOf<JsonObject>()

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> handle(ex) }
            start()
        }
    }

    fun stop() { server?.stop(0); (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow(); server = null }

    /** The data file, re-read when its modification time or size changes. */
    @Synchronized fun data(): JsonObject {
        val s = dataFile.lastModified() * 31 + dataFile.length()
        if (s != stamp) { root = Json.parseToJsonElement(dataFile.readText()).jsonObject; stamp = s }
        return root
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val d = data()
            val r = synchronized(this) {
                when {
                    path == "/player_api.php" -> xtream(q, d)
                    path == "/sports/events.php" -> sports(q, d)
                    path.endsWith(".php") -> panel(path, q, d)
                    path.startsWith("/tmdb/3/") -> tmdb(path.removePrefix("/tmdb/3"), q, d)
                    path.startsWith("/tmdb/t/p/") -> static(path.substringAfterLast('/'))
                    path.startsWith("/img/") -> static(path.removePrefix("/img/"))
                    path.startsWith("/media/") -> static(path.removePrefix("/media/"))
                    else -> stream(path, d)
                }
            }
            send(ex, r)
        } catch (e: IOException) {
            // client went away mid-answer (players do this)
        } catch (e: Exception) {
            runCatching { send(ex, Reply(500, obj("error" to e.toString()))) }
        } finally { ex.close() }
    }

    private fun static(name: String): Reply {
        val f = File(media, name)
        if (".." in name || !f.isFile) return notFound()
        val type = when (f.extension) {
            "png" -> "image/png"; "mp4" -> "video/mp4"; "ts" -> "video/mp2t"
            "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
        }
        return Reply(200, file = f, type = type)
    }

    private fun send(ex: HttpExchange, r: Reply) {
        val h = ex.responseHeaders
        h["Content-Type"] = r.type
        val head = ex.requestMethod == "HEAD"
        r.body?.let {
            ex.sendResponseHeaders(r.code, if (head) -1 else 0)
            if (!head) it(ex.responseBody)
            return
        }
        val f = r.file
        if (f == null) {
            val b = r.json.toString().toByteArray()
            ex.sendResponseHeaders(r.code, if (head) -1 else b.size.toLong())
            if (!head) ex.responseBody.write(b)
            return
        }
        val len = f.length()
        var from = 0L; var to = len - 1; var code = 200
        h["Accept-Ranges"] = "bytes"
        // Only a single "first-last" or "first-" range matches here. A suffix range such as
        // bytes=-500 or a list of ranges gets the whole file with 200, whereas a server following
        // the HTTP standard would answer a suffix range with the last bytes as 206.
        val m = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range")?.trim() ?: "")
        if (m != null) {
            from = m.groupValues[1].toLong()
            to = minOf(m.groupValues[2].toLongOrNull() ?: (len - 1), len - 1)
            if (from > to) { h["Content-Range"] = "bytes */$len"; ex.sendResponseHeaders(416, -1); return }
            code = 206; h["Content-Range"] = "bytes $from-$to/$len"
        }
        val n = to - from + 1
        if (head) { h["Content-Length"] = n.toString(); ex.sendResponseHeaders(code, -1); return }
        ex.sendResponseHeaders(code, n)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(16384); var left = n
            while (left > 0) {
                val k = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (k < 0) break
                ex.responseBody.write(buf, 0, k); left -= k
            }
        }
    }
}

// Small JSON helpers over the JsonElement tree.
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull; is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v); is List<*> -> JsonArray(v.map(::j)); else -> JsonPrimitive(v.toString())
}
internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
internal val JsonElement?.str: String get() = (this as? JsonPrimitive)?.contentOrNull ?: ""
internal val JsonElement?.long: Long get() = str.substringBefore('.').toLongOrNull() ?: 0L
internal val JsonElement?.o: JsonObject get() = this as? JsonObject ?: JsonObject(emptyMap())
internal val JsonElement?.a: List<JsonObject> get() = (this as? JsonArray)?.map { it.o } ?: emptyList()
internal fun JsonObject.without(vararg k: String) = JsonObject(filterKeys { it !in k })
internal fun now() = System.currentTimeMillis() / 1000
internal fun notFound() = Reply(404, obj("error" to "not found"))

/** Args: [data file, default stubs/data.json] [port, default 8089]. Runs until killed. */
fun main(args: Array<String>) {
    val s = StubServer(File(args.getOrElse(0) { "stubs/data.json" }), args.getOrNull(1)?.toInt() ?: 8089)
    s.start()
    println("stub server on http://127.0.0.1:${s.port}/")
}
