// STAND-IN for LibVLC (org.videolan.libvlc), compiled with the tests only, ahead of the LibVLC AAR
// on the test class path. The AAR's native code cannot load on the JVM (its loader calls
// System.exit(1)), so these classes replace the ones the app calls, with only the members it calls.
// A MediaPlayer opens its media URL over HTTP (the stand-in server), paces the MPEG-TS by its PCR
// and reports what a player reports: Opening, Buffering, Playing, Vout, TimeChanged, EndReached,
// EncounteredError for a URL that fails. With a ":sout=#std{access=http,...,dst=:PORT/path}"
// option it also re-serves the source over HTTP on 127.0.0.1:PORT, as VlcRelay expects.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

class LibVLC(private val context: Context, val options: List<String>? = null) : ILibVLC {
    override fun getAppContext(): Context = context
    fun release() {}
}

class Media(val libVlc: ILibVLC, val uri: Uri) : IMedia {
    val options = mutableListOf<String>()
    @Volatile internal var pesStarts = 0
    override fun addOption(option: String) { options += option }
    override fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}
    override fun getStats(): IMedia.Stats = IMedia.Stats(pesStarts, pesStarts)
    override fun release() {}
}

class MediaPlayer(val libVlc: ILibVLC) {
    class Event(type: Int, private val value: Long = 0L, private val fraction: Float = 0f) : AbstractVLCEvent(type) {
        fun getBuffering(): Float = fraction
        fun getVoutCount(): Int = value.toInt()
        fun getTimeChanged(): Long = value

        companion object {
            const val Opening = 258
            const val Buffering = 259
            const val Playing = 260
            const val Paused = 261
            const val Stopped = 262
            const val EndReached = 265
            const val EncounteredError = 266
            const val TimeChanged = 267
            const val Vout = 274
        }
    }

    interface EventListener : AbstractVLCEvent.Listener<Event>

    class TrackDescription(@JvmField val id: Int, @JvmField val name: String)

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var listener: EventListener? = null
    @Volatile private var media: Media? = null
    @Volatile private var session: Session? = null
    private val vout = Vout()

    fun setEventListener(listener: EventListener?) { this.listener = listener }
    fun setMedia(media: IMedia?) { this.media = media as Media? }
    fun getMedia(): IMedia? = media
    fun getVLCVout(): IVLCVout = vout
    fun attachViews(layout: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, textureView: Boolean) = vout.attach()
    fun detachViews() = vout.detachViews()
    fun play() {
        session?.close()
        session = media?.let { Session(it).apply { start() } }
    }
    fun stop() {
        val s = session ?: return
        session = null
        s.close()
        emit(Event(Event.Stopped))
    }
    fun pause() { session?.paused = true; emit(Event(Event.Paused)) }
    fun release() { session?.close(); session = null }
    fun setVolume(volume: Int): Int = 0
    fun getTime(): Long = session?.timeMs ?: -1L
    fun setTime(time: Long): Long = getTime()
    fun getLength(): Long = 0L
    fun isSeekable(): Boolean = false
    /** libvlc_state_t: 0 idle, 1 opening, 3 playing, 4 paused, 5 stopped, 6 ended, 7 error. */
    fun getPlayerState(): Int = session?.state ?: 0
    fun getAudioTracks(): Array<TrackDescription> = arrayOf(TrackDescription(-1, "Disable"), TrackDescription(1, "Track 1"))
    fun getSpuTracks(): Array<TrackDescription> = arrayOf(TrackDescription(-1, "Disable"))
    fun setAudioTrack(index: Int): Boolean = true
    fun setSpuTrack(index: Int): Boolean = true

    /** Events reach the listener on the main thread, as LibVLC delivers them. */
    private fun emit(event: Event) {
        main.post { listener?.onEvent(event) }
    }

    private inner class Session(val media: Media) : Thread("vlc-standin") {
        @Volatile var timeMs = 0L
        @Volatile var state = 1
        @Volatile var paused = false
        @Volatile private var closed = false
        private var input: InputStream? = null
        private var server: ServerSocket? = null

        override fun run() {
            emit(Event(Event.Opening))
            try {
                input = open(media.uri.toString())
                val sout = media.options.firstOrNull { it.startsWith(":sout=") }
                Regex("dst=:(\\d+)(/[^}]*)").find(sout.orEmpty())?.let { serve(it.groupValues[1].toInt()) }
                emit(Event(Event.Buffering, fraction = 100f))
                state = 3
                emit(Event(Event.Playing))
                emit(Event(Event.Vout, 1L))
                readPaced(input!!)
                if (!closed) { state = 6; emit(Event(Event.EndReached)) }
            } catch (e: IOException) {
                if (!closed) { state = 7; emit(Event(Event.EncounteredError)) }
            } catch (e: InterruptedException) {
                // closed
            } finally {
                runCatching { input?.close() }
            }
        }

        /** Reads 188-byte TS packets, sleeping so the stream advances by its PCR at real time. */
        private fun readPaced(input: InputStream) {
            val packet = ByteArray(188)
            val wallStart = System.nanoTime()
            var firstPcrMs = -1L
            while (!closed) {
                var n = 0
                while (n < 188) { val k = input.read(packet, n, 188 - n); if (k < 0) return; n += k }
                if (packet[0] != 0x47.toByte()) continue
                if (packet[1].toInt() and 0x40 != 0) media.pesStarts++
                val pcrMs = pcrMs(packet) ?: continue
                if (firstPcrMs < 0) firstPcrMs = pcrMs
                timeMs = pcrMs - firstPcrMs
                emit(Event(Event.TimeChanged, timeMs))
                val ahead = timeMs - (System.nanoTime() - wallStart) / 1_000_000
                if (ahead > 0) sleep(ahead)
                while (paused && !closed) sleep(50)
            }
        }

        private fun pcrMs(p: ByteArray): Long? {
            val hasAdaptation = (p[3].toInt() shr 4) and 2 != 0
            if (!hasAdaptation || p[4].toInt() and 0xFF == 0 || p[5].toInt() and 0x10 == 0) return null
            val base = ((p[6].toLong() and 0xFF) shl 25) or ((p[7].toLong() and 0xFF) shl 17) or
                ((p[8].toLong() and 0xFF) shl 9) or ((p[9].toLong() and 0xFF) shl 1) or ((p[10].toLong() and 0xFF) shr 7)
            return base / 90
        }

        /** Stream output: each client that connects gets the source from the start, as MPEG-TS. */
        private fun serve(port: Int) {
            val socket = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
            server = socket
            Thread({
                while (!closed) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    Thread({
                        client.use { c ->
                            runCatching {
                                val reader = c.getInputStream().bufferedReader()
                                while (reader.readLine()?.isNotEmpty() == true) { /* request headers */ }
                                val out = c.getOutputStream()
                                out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
                                open(media.uri.toString()).use { it.copyTo(out) }
                                out.flush()
                            }
                        }
                    }, "vlc-standin-sout-client").apply { isDaemon = true }.start()
                }
            }, "vlc-standin-sout").apply { isDaemon = true }.start()
        }

        private fun open(url: String): InputStream {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 10_000
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream
        }

        fun close() {
            closed = true
            interrupt()
            runCatching { server?.close() }
            runCatching { input?.close() }
        }

        init { isDaemon = true }
    }

    private inner class Vout : IVLCVout {
        private val callbacks = CopyOnWriteArraySet<IVLCVout.Callback>()
        @Volatile private var attached = false
        fun attach() {
            attached = true
            main.post { if (attached) callbacks.forEach { it.onSurfacesCreated(this) } }
        }
        override fun detachViews() {
            if (!attached) return
            attached = false
            callbacks.forEach { it.onSurfacesDestroyed(this) }
        }
        override fun areViewsAttached(): Boolean = attached
        override fun addCallback(callback: IVLCVout.Callback) { callbacks += callback }
        override fun removeCallback(callback: IVLCVout.Callback) { callbacks -= callback }
    }
}
