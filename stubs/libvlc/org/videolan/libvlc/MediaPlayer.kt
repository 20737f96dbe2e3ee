// STAND-IN for LibVLC (org.videolan.libvlc), compiled with the tests only, ahead of the LibVLC AAR
// on the test class path. The AAR's native code cannot load on the JVM (its loader calls
// System.exit(1)), so these classes replace the ones the app calls, with only the members it calls.
// A MediaPlayer opens its media URL over HTTP (the stand-in server) and plays it at real speed
// without decoding: MPEG-TS paced by its PCR, MP4 by a clock against its movie header's duration.
// It reports what a player reports: Opening, Buffering, Playing, Paused, Vout, TimeChanged,
// EndReached, EncounteredError for a URL that fails. A file (a film or episode: HTTP with a
// length) has a length (MP4: mvhd duration; TS: PCR span) and is seekable, by time for MP4 and by
// a byte range then the PCR for TS, and starts at a ":start-time=S" option; a stream without
// length (live) is not seekable. With a ":sout=#std{access=http,...,dst=:PORT/path}"
// option it also re-serves the source over HTTP on 127.0.0.1:PORT, as VlcRelay expects.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.DataInputStream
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
    /** Resumes a paused session of the same media, else plays the media from its start. */
    fun play() {
        val s = session
        if (s != null && s.media === media && s.paused) { s.paused = false; emit(Event(Event.Playing)); return }
        s?.close()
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
    fun setTime(time: Long): Long { session?.seek(time); return time }
    fun getLength(): Long = session?.lengthMs ?: 0L
    fun isSeekable(): Boolean = getLength() > 0L
    /** libvlc_state_t: 0 idle, 1 opening, 3 playing, 4 paused, 5 stopped, 6 ended, 7 error. */
    fun getPlayerState(): Int = session?.state ?: 0
    fun getAudioTracks(): Array<TrackDescription> = arrayOf(TrackDescription(-1, "Disable"), TrackDescription(1, "Track 1"))
    fun getSpuTracks(): Array<TrackDescription> = arrayOf(TrackDescription(-1, "Disable"))
    @Volatile private var audioTrack = 1
    @Volatile private var spuTrack = -1
    fun getAudioTrack(): Int = audioTrack
    fun getSpuTrack(): Int = spuTrack
    fun setAudioTrack(index: Int): Boolean { audioTrack = index; return true }
    fun setSpuTrack(index: Int): Boolean { spuTrack = index; return true }

    /** Events reach the listener on the main thread, as LibVLC delivers them. */
    private fun emit(event: Event) {
        main.post { listener?.onEvent(event) }
    }

    private inner class Session(val media: Media) : Thread("vlc-standin") {
        @Volatile var timeMs = 0L
        @Volatile var lengthMs = 0L
        @Volatile private var phase = 1
        /** libvlc_state_t of this session: paused (4) while playing (3) is held. */
        val state get() = if (phase == 3 && paused) 4 else phase
        @Volatile var paused = false
        @Volatile private var seekTo = -1L
        @Volatile private var closed = false
        private val url = media.uri.toString()
        private var input: InputStream? = null
        private var server: ServerSocket? = null
        // The clock: time [anchorMs] at System.nanoTime() [anchorNs].
        private var anchorMs = 0L
        private var anchorNs = 0L

        override fun run() {
            emit(Event(Event.Opening))
            try {
                val conn = open(url)
                val size = conn.contentLengthLong
                val head = BufferedInputStream(conn.inputStream).also { input = it }
                val sout = media.options.firstOrNull { it.startsWith(":sout=") }
                Regex("dst=:(\\d+)(/[^}]*)").find(sout.orEmpty())?.let { serve(it.groupValues[1].toInt()) }
                head.mark(1)
                val ts = head.read() == 0x47
                head.reset()
                var firstPcr = -1L
                if (!ts) lengthMs = mp4Length(DataInputStream(head))
                else if (size > 0) {
                    firstPcr = pcrsAt(0).first()
                    lengthMs = pcrsAt((size - 65536).coerceAtLeast(0) / 188 * 188).last() - firstPcr
                }
                val start = media.options.lastOrNull { it.startsWith(":start-time=") }?.substringAfter('=')?.toDoubleOrNull()
                if (start != null && lengthMs > 0) seek((start * 1000).toLong())
                emit(Event(Event.Buffering, fraction = 100f))
                phase = 3
                emit(Event(Event.Playing))
                emit(Event(Event.Vout, 1L))
                if (ts) readPaced(size, firstPcr) else runClock()
                if (!closed) { phase = 6; emit(Event(Event.EndReached)) }
            } catch (e: IOException) {
                if (!closed) { phase = 7; emit(Event(Event.EncounteredError)) }
            } catch (e: InterruptedException) {
                // closed
            } finally {
                runCatching { input?.close() }
            }
        }

        /** Seeks a file (known length) to [time] ms; the time reads the target at once, as VLC's does. */
        fun seek(time: Long) {
            if (lengthMs <= 0) return
            timeMs = time.coerceIn(0, lengthMs)
            seekTo = timeMs
        }

        private fun anchor(time: Long) { anchorMs = time; anchorNs = System.nanoTime() }
        private fun clockMs() = anchorMs + (System.nanoTime() - anchorNs) / 1_000_000

        /** Holds the time while paused; the clock then goes on from it. */
        private fun holdWhilePaused() {
            if (!paused) return
            while (paused && !closed) sleep(50)
            anchor(timeMs)
        }

        /** MP4: the time runs with the clock from the start (or a seek's target) to the length. */
        private fun runClock() {
            anchor(timeMs)
            while (!closed && timeMs < lengthMs) {
                sleep(250)
                holdWhilePaused()
                seekTo.takeIf { it >= 0 }?.let { seekTo = -1; anchor(it) }
                timeMs = clockMs().coerceAtMost(lengthMs)
                emit(Event(Event.TimeChanged, timeMs))
            }
        }

        /**
         * Reads 188-byte TS packets, sleeping so the stream advances by its PCR at real time. A seek
         * reopens the file a second before the byte its time gives and skips to the target's PCR.
         */
        private fun readPaced(size: Long, filePcr: Long) {
            val packet = ByteArray(188)
            var firstPcrMs = filePcr
            var skipTo = 0L
            var anchored = false
            while (!closed) {
                val target = seekTo
                if (target >= 0) {
                    seekTo = -1
                    runCatching { input?.close() }
                    input = open(url, size * (target - 1000).coerceAtLeast(0) / lengthMs / 188 * 188).inputStream
                    skipTo = target
                    anchored = false
                }
                val stream = input!!
                var n = 0
                while (n < 188) { val k = stream.read(packet, n, 188 - n); if (k < 0) return; n += k }
                if (packet[0] != 0x47.toByte()) continue
                if (packet[1].toInt() and 0x40 != 0) media.pesStarts++
                val pcrMs = pcrMs(packet, 0) ?: continue
                if (firstPcrMs < 0) firstPcrMs = pcrMs
                val t = pcrMs - firstPcrMs
                if (t < skipTo) continue
                if (!anchored) { anchor(t); anchored = true }
                timeMs = t
                emit(Event(Event.TimeChanged, timeMs))
                val ahead = t - clockMs()
                if (ahead > 0) sleep(ahead)
                holdWhilePaused()
            }
        }

        private fun pcrMs(p: ByteArray, o: Int): Long? {
            val hasAdaptation = (p[o + 3].toInt() shr 4) and 2 != 0
            if (!hasAdaptation || p[o + 4].toInt() and 0xFF == 0 || p[o + 5].toInt() and 0x10 == 0) return null
            val base = ((p[o + 6].toLong() and 0xFF) shl 25) or ((p[o + 7].toLong() and 0xFF) shl 17) or
                ((p[o + 8].toLong() and 0xFF) shl 9) or ((p[o + 9].toLong() and 0xFF) shl 1) or ((p[o + 10].toLong() and 0xFF) shr 7)
            return base / 90
        }

        /** The PCRs (ms) in up to 64 KiB of the file's TS packets from byte [from]. */
        private fun pcrsAt(from: Long): List<Long> {
            val b = open(url, from).inputStream.use { it.readNBytes(65536 / 188 * 188) }
            return (0..b.size - 188 step 188).mapNotNull { if (b[it] == 0x47.toByte()) pcrMs(b, it) else null }
        }

        /** The duration (ms) in the mvhd box of an MP4's moov, reading its boxes in order. */
        private fun mp4Length(input: DataInputStream): Long {
            while (true) {
                val size = input.readInt().toLong() and 0xFFFFFFFFL
                val type = String(ByteArray(4).also { input.readFully(it) }, Charsets.ISO_8859_1)
                val body = if (size == 1L) input.readLong() - 16 else size - 8
                when (type) {
                    "moov" -> {} // its boxes follow
                    "mvhd" -> {
                        val v1 = input.readInt() ushr 24 == 1
                        input.skipNBytes(if (v1) 16 else 8)
                        val scale = input.readInt().toLong()
                        val duration = if (v1) input.readLong() else input.readInt().toLong() and 0xFFFFFFFFL
                        return duration * 1000 / scale
                    }
                    else -> input.skipNBytes(body)
                }
            }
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
                                open(url).inputStream.use { it.copyTo(out) }
                                out.flush()
                            }
                        }
                    }, "vlc-standin-sout-client").apply { isDaemon = true }.start()
                }
            }, "vlc-standin-sout").apply { isDaemon = true }.start()
        }

        /** GET of [url], from byte [from] on when above 0. */
        private fun open(url: String, from: Long = 0L): HttpURLConnection {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 10_000
            if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            return conn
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
