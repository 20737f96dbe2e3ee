package com.dalnetec.isptv.data

import java.io.File
import java.net.BindException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import stubs.StubServer

/** The stand-in server over a temp copy of stubs/data.json, which [set] edits. */
class StubData {
    private val data = File.createTempFile("data", ".json").also { it.deleteOnExit(); File("stubs/data.json").copyTo(it, true) }
    private val server = StubServer(data)
    private var edits = 0

    fun start() = apply {
        // Other worktrees may hold the port for a moment while their own tests run.
        repeat(120) { try { server.start(); return@apply } catch (_: BindException) { Thread.sleep(500) } }
        server.start()
    }

    fun stop() = server.stop()

    /** Sets a value at a dotted path ("branding.androidTvAppearance.schemaVersion"). */
    fun set(path: String, value: Any) {
        val v = when (value) { is JsonElement -> value; is Number -> JsonPrimitive(value); else -> JsonPrimitive(value.toString()) }
        fun put(o: JsonObject, keys: List<String>): JsonObject =
            JsonObject(o + (keys[0] to if (keys.size == 1) v else put(o[keys[0]]!!.jsonObject, keys.drop(1))))
        data.writeText(put(Json.parseToJsonElement(data.readText()).jsonObject, path.split('.')).toString())
        // The server re-reads on a new modification time.
        data.setLastModified(System.currentTimeMillis() + 1000L * ++edits)
    }
}
