/*
 * Exposes one URL to a Media3 player as a single live, unseekable period, and hands period
 * creation and release to FfmpegMediaPeriod. Preparation does no I/O: it publishes a fixed
 * timeline right away, so the player can create the period as soon as prepare runs.
 */
package com.dalnetec.isptv.player.ffmpeg

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.upstream.Allocator

class FfmpegMediaSource(
    private val url: String,
    private val userAgent: String?,
    private val mediaItem: MediaItem = MediaItem.fromUri(url),
) : BaseMediaSource() {

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        // The duration is unknown and the timeline is dynamic with live configuration, so the
        // player treats the stream as live and not seekable.
        refreshSourceInfo(
            SinglePeriodTimeline(
                /* durationUs= */ C.TIME_UNSET,
                /* isSeekable= */ false,
                /* isDynamic= */ true,
                /* useLiveConfiguration= */ true,
                /* manifest= */ null,
                /* mediaItem= */ mediaItem,
            ),
        )
    }

    override fun maybeThrowSourceInfoRefreshError() {
    }

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod = FfmpegMediaPeriod(url, userAgent)

    /**
     * The as? cast ignores any period that is not an FfmpegMediaPeriod.
     */
    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        (mediaPeriod as? FfmpegMediaPeriod)?.releasePeriod()
    }

    override fun releaseSourceInternal() {
    }
}
