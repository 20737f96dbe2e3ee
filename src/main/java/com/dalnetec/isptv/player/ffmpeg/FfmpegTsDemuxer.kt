/*
 * A JNI wrapper around a native demuxer that is addressed by an opaque handle. Callers open a URL,
 * query track metadata by index, then call readPacket in a loop and finally close. Each payload
 * must be taken from packetBuffer before the next read, because all packets share one direct
 * buffer. That buffer is replaced by a larger one when a packet does not fit. trackCount, track
 * and readPacket return 0, null or false while no handle is open.
 */
package com.dalnetec.isptv.player.ffmpeg

import java.nio.ByteBuffer

class FfmpegTsDemuxer {
    data class Track(
        val index: Int,
        val type: Int,
        val mimeType: String,
        val width: Int,
        val height: Int,
        val sampleRate: Int,
        val channelCount: Int,
        val csd: ByteArray,
    )

    /**
     * readPacket fills this mutable holder in place, so one instance can be reused across reads.
     * size is the number of valid bytes in packetBuffer.
     */
    class Packet {
        var trackIndex: Int = -1
        var ptsUs: Long = 0
        var isKeyframe: Boolean = false
        var size: Int = 0
    }

    private var handle: Long = 0L
    /**
     * The buffer is direct so the native side can write into it, and it starts at 1,500,000 bytes.
     */
    private var buffer: ByteBuffer = ByteBuffer.allocateDirect(1500000)

    fun open(url: String, userAgent: String?): Boolean {
        handle = nativeOpen(url, userAgent)
        return handle != 0L
    }

    fun trackCount(): Int = if (handle == 0L) 0 else nativeGetTrackCount(handle)

    fun track(index: Int): Track? {
        if (handle == 0L) return null
        // A track with no MIME type yields null, and missing codec-specific data becomes an empty
        // array.
        val mime = nativeGetTrackMime(handle, index) ?: return null
        return Track(
            index = index,
            type = nativeGetTrackType(handle, index),
            mimeType = mime,
            width = nativeGetTrackWidth(handle, index),
            height = nativeGetTrackHeight(handle, index),
            sampleRate = nativeGetTrackSampleRate(handle, index),
            channelCount = nativeGetTrackChannelCount(handle, index),
            csd = nativeGetTrackCsd(handle, index) ?: ByteArray(0),
        )
    }

    fun readPacket(out: Packet): Boolean {
        if (handle == 0L) return false
        while (true) {
            val read = nativeReadPacket(handle, buffer, buffer.capacity())
            // A zero or a negative result ends reading with false.
            if (read == 0) return false
            if (read < 0) return false
            // A result larger than the capacity is the size the packet needs. For example, a
            // result of 2,000,000 yields a new buffer of 2,065,536 bytes, and the packet is
            // requested again.
            if (read > buffer.capacity()) {
                // Packet didn't fit: grow the buffer and read again.
                buffer = ByteBuffer.allocateDirect(read + 65536)
                continue
            }
            // These values are fetched after the payload read and describe the packet just read.
            out.trackIndex = nativeLastPacketTrackIndex(handle)
            out.ptsUs = nativeLastPacketPtsUs(handle)
            out.isKeyframe = nativeLastPacketIsKeyframe(handle)
            out.size = read
            return true
        }
    }

    fun packetBuffer(): ByteBuffer {
        // Rewinding resets the position to 0 without setting the limit, so Packet.size, not the
        // limit, gives the number of valid bytes.
        buffer.rewind()
        return buffer
    }

    fun close() {
        if (handle != 0L) {
            nativeClose(handle)
            // Zeroing the handle makes a repeated close do nothing.
            handle = 0L
        }
    }

    private external fun nativeOpen(url: String, userAgent: String?): Long
    private external fun nativeGetTrackCount(handle: Long): Int
    private external fun nativeGetTrackType(handle: Long, index: Int): Int
    private external fun nativeGetTrackMime(handle: Long, index: Int): String?
    private external fun nativeGetTrackCsd(handle: Long, index: Int): ByteArray?
    private external fun nativeGetTrackWidth(handle: Long, index: Int): Int
    private external fun nativeGetTrackHeight(handle: Long, index: Int): Int
    private external fun nativeGetTrackSampleRate(handle: Long, index: Int): Int
    private external fun nativeGetTrackChannelCount(handle: Long, index: Int): Int
    private external fun nativeReadPacket(handle: Long, out: ByteBuffer, capacity: Int): Int
    private external fun nativeLastPacketTrackIndex(handle: Long): Int
    private external fun nativeLastPacketPtsUs(handle: Long): Long
    private external fun nativeLastPacketIsKeyframe(handle: Long): Boolean
    private external fun nativeClose(handle: Long)

    companion object {
        // The libraries load in this order, tsdemux last, when the class is first initialized and
        // before any native method runs.
        init {
            System.loadLibrary("mbedcrypto")
            System.loadLibrary("mbedx509")
            System.loadLibrary("mbedtls")
            System.loadLibrary("tsdemux")
        }
    }
}
