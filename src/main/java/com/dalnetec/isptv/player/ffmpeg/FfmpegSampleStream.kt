/*
 * A bounded producer-consumer queue that feeds the demuxed samples of one track to a Media3
 * renderer. A producer thread calls push, which blocks while the queue is full, and reports end of
 * stream or errors through volatile flags. The player thread drains the queue through readData.
 * The first readData call returns the track format, and only later calls hand out samples in
 * first-in, first-out order. Locking on the instance guards the queue, and wait and notifyAll let
 * a removal in readData release a blocked push.
 */
package com.dalnetec.isptv.player.ffmpeg

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.source.SampleStream
import java.io.IOException
import java.util.ArrayDeque

class FfmpegSampleStream(
    private val trackFormat: Format,
    private val debugLabel: String = "",
) : SampleStream {
    private val queue = ArrayDeque<Sample>()
    /**
     * This is the cap on queued samples, which bounds memory when the renderer falls behind.
     */
    private val maxQueued = 400

    @Volatile private var endOfStream = false
    @Volatile private var error: IOException? = null

    private var formatSent = false
    private var readCalls = 0

    @Synchronized
    @Throws(InterruptedException::class)
    fun push(sample: Sample) {
        // The wait uses 200 ms slices because signalEndOfStream sends no notify, and the timeout
        // lets the loop notice the flag. Once end of stream is set, the queue may grow past the
        // cap.
        while (queue.size >= maxQueued && !endOfStream) {
            (this as Object).wait(200)
        }
        queue.addLast(sample)
        (this as Object).notifyAll()
    }

    fun signalEndOfStream() {
        endOfStream = true
    }

    fun signalError(e: IOException) {
        error = e
    }

    @Synchronized
    fun clear() {
        queue.clear()
    }

    /**
     * The stream reports ready before the format is sent, so readData can deliver the format, and
     * at end of stream, so the end flag can be read.
     */
    override fun isReady(): Boolean =
        !formatSent || synchronized(this) { queue.isNotEmpty() } || endOfStream

    override fun maybeThrowError() {
        error?.let { throw it }
    }

    override fun readData(
        formatHolder: FormatHolder,
        buffer: DecoderInputBuffer,
        readFlags: Int,
    ): Int {
        readCalls++
        if (!formatSent) {
            formatHolder.format = trackFormat
            formatSent = true
            Log.i(
                TAG,
                "$debugLabel readData #$readCalls -> FORMAT_READ ($trackFormat)",
            )
            return C.RESULT_FORMAT_READ
        }
        val sample = synchronized(this) {
            if (queue.isEmpty()) null
            else queue.removeFirst().also { (this as Object).notifyAll() }
        }
        if (sample == null) {
            // The log covers the first ten calls and then every 200th call, for example calls 1 to
            // 10, 200 and 400.
            if (readCalls <= 10 || readCalls % 200 == 0) {
                Log.i(TAG, "$debugLabel readData #$readCalls -> NOTHING_READ (endOfStream=$endOfStream)")
            }
            // End of stream is reported only when the queue is empty, so every queued sample is
            // delivered before it.
            if (endOfStream) {
                buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM)
                return C.RESULT_BUFFER_READ
            }
            return C.RESULT_NOTHING_READ
        }
        buffer.timeUs = sample.timeUs
        if (sample.keyframe) buffer.setFlags(C.BUFFER_FLAG_KEY_FRAME)
        buffer.ensureSpaceForWrite(sample.data.size)
        // Left unflipped: the renderer flips the buffer after the read.
        buffer.data?.put(sample.data)
        if (readCalls <= 10 || readCalls % 100 == 0) {
            Log.i(
                TAG,
                "$debugLabel readData #$readCalls -> BUFFER_READ " +
                    "(${sample.data.size} bytes, pts=${sample.timeUs}, bufPos=${buffer.data?.position()} " +
                    "bufLimit=${buffer.data?.limit()} bufCap=${buffer.data?.capacity()} " +
                    "key=${sample.keyframe})",
            )
        }
        return C.RESULT_BUFFER_READ
    }

    /**
     * Skipping reports zero samples skipped.
     */
    override fun skipData(positionUs: Long): Int = 0

    class Sample(val data: ByteArray, val timeUs: Long, val keyframe: Boolean)

    private companion object {
        private const val TAG = "ISPTV-FFMPEG"
    }
}
