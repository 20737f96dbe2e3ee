package com.dalnetec.isptv.player

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** What the video decoder has been given since the last install, in bytes. */
@Volatile var videoInputBytes = 0L

/**
 * The host's video decoder: Robolectric's shadow codec for H.264, which passes its input through,
 * so ExoPlayer can decode and render the stand-in server's stream (its audio track stays
 * unsupported, which ExoPlayer plays past).
 */
fun installShadowDecoders() {
    videoInputBytes = 0L
    val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
    for ((name, format) in listOf("c2.shadow.avc.decoder" to video)) {
        val isVideo = true
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .apply {
                if (isVideo) {
                    setProfileLevels(
                        listOf(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline,
                            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
                            .map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }
                            .toTypedArray(),
                    )
                    setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                }
            }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build(),
        )
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(/* inputBufferSize= */ 512 * 1024, /* outputBufferSize= */ 512 * 1024) { input, output ->
                if (isVideo) { videoInputBytes += input.remaining(); output.put(input) } else { input.position(input.limit()); output.put(ByteArray(4096)) }
            },
        )
    }
}
