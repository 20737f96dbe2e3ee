package com.dalnetec.isptv.ui

import android.os.Looper
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import com.dalnetec.isptv.player.startWhenFree
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The stand-in server over a temp copy of stubs/data.json (media linked), editable per test. */
class StubPanel {
    private val dir = Files.createTempDirectory("stub").toFile()
    val data = File(dir, "data.json").also { File("stubs/data.json").copyTo(it) }
    private val server = StubServer(data)
    private var edits = 0

    init {
        Files.createSymbolicLink(File(dir, "media").toPath(), File("stubs/media").absoluteFile.toPath())
    }

    fun start() = apply { server.startWhenFree() }
    fun stop() = server.stop()

    /** Replaces top-level keys ([path] "branding" edits inside the branding object). */
    fun edit(path: String? = null, vararg values: Pair<String, JsonElement>) {
        val root = Json.parseToJsonElement(data.readText()).jsonObject
        val target = path?.let { root[it]!!.jsonObject } ?: root
        val changed = JsonObject(target + values)
        val out = if (path == null) changed else JsonObject(root + (path to changed))
        data.writeText(out.toString())
        // The server re-reads on a new modification time.
        data.setLastModified(System.currentTimeMillis() + 1000L * ++edits)
    }
}

/** Runs the main looper and waits (real time, for network answers) until [done] holds. */
fun pump(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("condition not reached in $seconds s")
}
