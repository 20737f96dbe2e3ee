package com.dalnetec.isptv.player

import android.content.Context
import android.os.Build
import android.view.LayoutInflater

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.ui.PlayerView

import com.dalnetec.isptv.R

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Builds ExoPlayer instances for IPTV playback.
 *
 * Transport:
 *   - OkHttpDataSource with a media-player user agent, following
 *     301/302/308 redirects.
 *
 * Video chain:
 *   - NextRenderersFactory with decoder fallback; FFmpeg renderers are
 *     preferred only when software video is requested.
 *   - Live-oriented LoadControl and live target offset.
 */
object PlayerFactory {

    // User agent sent on every playback request.
    private const val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20 (Android)"

    /**
     * One lazily built client is shared by every player and by hlsFactory, so connection pools are
     * shared.
     */
    private val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)            // 301/302/308
            .followSslRedirects(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @OptIn(UnstableApi::class)
    fun create(context: Context, preferSoftwareVideo: Boolean = false): ExoPlayer {
        val httpFactory = OkHttpDataSource.Factory(okHttp).setUserAgent(USER_AGENT)
        // DefaultDataSource routes http(s) through OkHttp and also handles local schemes such as
        // file and content.
        val upstreamFactory = DefaultDataSource.Factory(context, httpFactory)

        // Chunkless preparation lets the playlist's codec attributes describe tracks without first
        // downloading a segment.
        val hlsFactory = HlsMediaSource.Factory(upstreamFactory).setAllowChunklessPreparation(true)

        val extractorsFactory = DefaultExtractorsFactory()
            // Multi-PMT mode for progressive MPEG-TS streams.
            .setTsExtractorMode(TsExtractor.MODE_MULTI_PMT)

        val mediaSourceFactory = DefaultMediaSourceFactory(upstreamFactory, extractorsFactory)
            // Keep live playback about 4 s behind the live edge.
            .setLiveTargetOffsetMs(4_000L)

        // Decoder fallback tries the next listed decoder when the first fails to initialise.
        val renderersFactory = NextRenderersFactory(context)
            .setEnableDecoderFallback(true)

        if (preferExoPlayer()) {
            // Put OMX.* decoders ahead of the other decoders for the same MIME type;
            // the stable sort keeps the remaining order unchanged.
            renderersFactory.setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecUtil.getDecoderInfos(
                    mimeType,
                    requiresSecureDecoder,
                    requiresTunnelingDecoder,
                ).sortedBy { !it.name.startsWith("OMX.", ignoreCase = true) }
            }
        }

        renderersFactory.setExtensionRendererMode(
            // PREFER puts the FFmpeg renderers ahead of MediaCodec; ON keeps them as fallback.
            if (preferSoftwareVideo) {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            } else {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            }
        )

        // Buffer policy for live IPTV: keep 15–60 s buffered, start playback after
        // 2.5 s and resume after 5 s following a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs */ 15_000,
                /* maxBufferMs */ 60_000,
                /* bufferForPlaybackMs */ 2_500,
                /* bufferForPlaybackAfterRebufferMs */ 5_000,
            )
            .build()

        // The load control and source factory apply only to players built here.
        return ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
    }

    /**
     * On Amazon devices, inflates a PlayerView from a layout that renders into a
     * TextureView; other manufacturers get a default PlayerView.
     */
    @OptIn(UnstableApi::class)
    fun createPlayerView(context: Context): PlayerView {
        // Matched without regard to case, so "AMAZON" also selects the TextureView layout.
        return if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
            LayoutInflater.from(context)
                .inflate(R.layout.player_view_texture, null) as PlayerView
        } else {
            PlayerView(context)
        }
    }

    /**
     * An HlsMediaSource.Factory using the same shared OkHttpClient and user agent,
     * with chunkless preparation enabled.
     */
    @OptIn(UnstableApi::class)
    fun hlsFactory(context: Context): HlsMediaSource.Factory {
        // Repeats the HTTP and HLS setup in create(); change both together.
        val httpFactory = OkHttpDataSource.Factory(okHttp).setUserAgent(USER_AGENT)
        val upstreamFactory = DefaultDataSource.Factory(context, httpFactory)
        return HlsMediaSource.Factory(upstreamFactory).setAllowChunklessPreparation(true)
    }
}
