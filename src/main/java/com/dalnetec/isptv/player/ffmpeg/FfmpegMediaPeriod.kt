/*
 * A Media3 MediaPeriod for live sources. prepare starts a daemon worker thread that opens the
 * FfmpegTsDemuxer, builds one TrackGroup per demuxer track and posts onPrepared back to the
 * calling looper. The worker then blocks on a latch until selectTracks has run once. After that it
 * reads packets, rebases their timestamps to the first selected packet, and pushes a copy of each
 * one to the FfmpegSampleStream registered for that packet's track index. Seeks are accepted
 * without moving anything. The buffered position follows the largest pushed time. releasePeriod
 * stops the loop, ends every stream and interrupts the worker, which closes the demuxer.
 */
package com.dalnetec.isptv.player.ffmpeg

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Periodo en vivo que abre la fuente con [FfmpegTsDemuxer] en un hilo propio, publica una pista
 * por cada pista del demuxer y reparte sus paquetes entre los [FfmpegSampleStream] elegidos.
 */
class FfmpegMediaPeriod(
    private val url: String,
    private val userAgent: String?,
) : MediaPeriod {
    private val demuxer = FfmpegTsDemuxer()
    /**
     * Written by the worker before onPrepared is posted, and read by the player only after that
     * callback.
     */
    private var trackGroups = TrackGroupArray.EMPTY
    private var demuxerTracks = emptyList<FfmpegTsDemuxer.Track>()
    /** Streams by demuxer track index; written on the playback thread, read by the worker. */
    @Volatile private var streams = emptyMap<Int, FfmpegSampleStream>()
    /**
     * The worker waits on this latch, so no packet is read before selectTracks has registered
     * streams.
     */
    private val selected = CountDownLatch(1)
    @Volatile private var released = false
    @Volatile private var prepareError: IOException? = null
    @Volatile private var ended = false
    /**
     * The rebased time, in microseconds, of the newest sample pushed. getBufferedPositionUs
     * reports it until the source ends.
     */
    @Volatile private var largestTimeUs = 0L
    private var worker: Thread? = null

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        // Falls back to the main looper when prepare runs on a thread without one; onPrepared is
        // delivered on that looper.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        worker = Thread({
            try {
                if (!demuxer.open(url, userAgent)) {
                    prepareError = IOException("FFmpeg demuxer could not open the source")
                    return@Thread
                }
                // mapNotNull drops any index whose track(it) is null. The list position can
                // therefore differ from the demuxer index, which is why each Track keeps its own
                // index. trackGroups is built from this same list, so group position N matches
                // demuxerTracks[N].
                demuxerTracks = (0 until demuxer.trackCount()).mapNotNull { demuxer.track(it) }
                trackGroups = TrackGroupArray(*demuxerTracks.map { TrackGroup(it.index.toString(), it.toFormat()) }.toTypedArray())
                Log.i(TAG, "opened ${demuxerTracks.size} tracks: ${demuxerTracks.map { it.mimeType }}")
                // The released check stops a late post from announcing a period that was already
                // released.
                handler.post { if (!released) callback.onPrepared(this) }
                selected.await()
                readLoop()
            } catch (e: InterruptedException) {
                // releasePeriod interrupts the worker.
            } finally {
                // Runs on every way out: open failure, end of source, release or interruption.
                demuxer.close()
            }
        }, "ffmpeg-demux").apply { isDaemon = true; start() }
    }

    private fun readLoop() {
        val packet = FfmpegTsDemuxer.Packet()
        var firstPtsUs = C.TIME_UNSET
        while (!released) {
            // A false from readPacket is taken as the end of the source for every selected stream
            // at once.
            if (!demuxer.readPacket(packet)) {
                ended = true
                streams.values.forEach { it.signalEndOfStream() }
                return
            }
            val stream = streams[packet.trackIndex] ?: continue
            // Packets of unselected tracks were skipped above, so the base is the first selected
            // packet. Example: with a base of 10_000_000 µs, a packet at 10_040_000 µs gets timeUs
            // 40_000, and an earlier packet is clamped to 0.
            if (firstPtsUs == C.TIME_UNSET) firstPtsUs = packet.ptsUs
            // Sample times start at the period start, whatever the source's first timestamp.
            val timeUs = (packet.ptsUs - firstPtsUs).coerceAtLeast(0L)
            // Copies exactly packet.size bytes out of the demuxer's buffer into an array that the
            // sample owns.
            val data = ByteArray(packet.size)
            demuxer.packetBuffer().get(data, 0, packet.size)
            stream.push(FfmpegSampleStream.Sample(data, timeUs, packet.isKeyframe))
            if (timeUs > largestTimeUs) largestTimeUs = timeUs
        }
    }

    /**
     * Width and height are set only when width is positive, and sample rate and channel count only
     * when the sample rate is positive. A non-empty csd becomes the single initialization buffer.
     */
    private fun FfmpegTsDemuxer.Track.toFormat(): Format = Format.Builder()
        .setId(index)
        .setSampleMimeType(mimeType)
        .apply { if (width > 0) setWidth(width).setHeight(height) }
        .apply { if (sampleRate > 0) setSampleRate(sampleRate).setChannelCount(channelCount) }
        .setInitializationData(if (csd.isNotEmpty()) listOf(csd) else emptyList())
        .build()

    override fun maybeThrowPrepareError() {
        prepareError?.let { throw it }
    }

    override fun getTrackGroups(): TrackGroupArray = trackGroups

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long,
    ): Long {
        // Starts from the current map, so streams that are kept across this call stay registered
        // for the worker.
        val byTrack = this.streams.toMutableMap()
        for (i in selections.indices) {
            val current = streams[i] as? FfmpegSampleStream
            // A slot's stream is dropped when its selection is gone or when the player does not
            // allow it to be retained; removing from the values view removes the map entry too.
            if (current != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                byTrack.values.remove(current)
                streams[i] = null
            }
            val selection = selections[i]
            if (streams[i] == null && selection != null) {
                // indexOf gives the group's position, which indexes demuxerTracks because both
                // lists were built in the same order.
                val track = demuxerTracks[trackGroups.indexOf(selection.trackGroup)]
                val stream = FfmpegSampleStream(selection.trackGroup.getFormat(0), track.mimeType)
                byTrack[track.index] = stream
                streams[i] = stream
                streamResetFlags[i] = true
            }
        }
        // The map is replaced in one volatile write, so the worker reads either the old map or the
        // new one and never a partial one.
        this.streams = byTrack
        // Only the first countDown releases the worker; later calls leave the count at zero.
        selected.countDown()
        // Returns the requested position unchanged, because selection never moves playback.
        return positionUs
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {}

    override fun readDiscontinuity(): Long = C.TIME_UNSET

    override fun seekToUs(positionUs: Long): Long = positionUs

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = positionUs

    override fun getBufferedPositionUs(): Long = if (ended) C.TIME_END_OF_SOURCE else largestTimeUs

    override fun getNextLoadPositionUs(): Long = bufferedPositionUs

    /**
     * Returns false because loading is driven by the worker thread, not by the player's requests.
     */
    override fun continueLoading(loadingInfo: LoadingInfo): Boolean = false

    override fun isLoading(): Boolean = !ended && !released

    override fun reevaluateBuffer(positionUs: Long) {}

    /** Stops the read loop; the worker closes the demuxer on its way out. */
    fun releasePeriod() {
        // Set before the streams are ended, so the read loop exits at its next check instead of
        // pushing more samples.
        released = true
        streams.values.forEach { it.signalEndOfStream() }
        // The interrupt wakes a worker that is still blocked in selected.await(); its
        // InterruptedException is swallowed, and then the demuxer is closed.
        worker?.interrupt()
    }

    private companion object {
        private const val TAG = "ISPTV-FFMPEG"
    }
}
