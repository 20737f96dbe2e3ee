// Stand-in for the device's native tsdemux library (libtsdemux.so), which FfmpegTsDemuxer loads: the
// same 14 JNI methods over Debian's FFmpeg (libavformat). It opens the URL (user agent passed
// through), reports each track's type (FFmpeg's AVMediaType), MIME, size, audio format and
// codec-specific data, and copies packets into the caller's direct buffer. AAC comes from MPEG-TS
// in ADTS frames: the headers are stripped and the track's csd is its AudioSpecificConfig, as
// audio/mp4a-latm wants. Built by android-build.groovy into target/native.
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

typedef struct {
    AVFormatContext *fmt;
    AVPacket *pkt;
    int pending; // pkt holds a packet that did not fit the caller's buffer
    int track, key;
    int64_t pts_us;
} Demux;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_dalnetec_isptv_player_ffmpeg_FfmpegTsDemuxer_##name
#define PAR(h, i) (((Demux *)(intptr_t)(h))->fmt->streams[i]->codecpar)

FN(jlong, nativeOpen)(JNIEnv *env, jobject self, jstring url, jstring userAgent) {
    AVDictionary *opts = NULL;
    AVFormatContext *fmt = NULL;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    if (userAgent) {
        const char *ua = (*env)->GetStringUTFChars(env, userAgent, NULL);
        av_dict_set(&opts, "user_agent", ua, 0);
        (*env)->ReleaseStringUTFChars(env, userAgent, ua);
    }
    int ret = avformat_open_input(&fmt, u, NULL, &opts);
    (*env)->ReleaseStringUTFChars(env, url, u);
    av_dict_free(&opts);
    if (ret < 0) return 0;
    if (avformat_find_stream_info(fmt, NULL) < 0) { avformat_close_input(&fmt); return 0; }
    Demux *d = calloc(1, sizeof(Demux));
    d->fmt = fmt;
    d->pkt = av_packet_alloc();
    return (jlong)(intptr_t)d;
}

FN(jint, nativeGetTrackCount)(JNIEnv *env, jobject self, jlong h) { return ((Demux *)(intptr_t)h)->fmt->nb_streams; }
FN(jint, nativeGetTrackType)(JNIEnv *env, jobject self, jlong h, jint i) { return PAR(h, i)->codec_type; }
FN(jint, nativeGetTrackWidth)(JNIEnv *env, jobject self, jlong h, jint i) { return PAR(h, i)->width; }
FN(jint, nativeGetTrackHeight)(JNIEnv *env, jobject self, jlong h, jint i) { return PAR(h, i)->height; }
FN(jint, nativeGetTrackSampleRate)(JNIEnv *env, jobject self, jlong h, jint i) { return PAR(h, i)->sample_rate; }
FN(jint, nativeGetTrackChannelCount)(JNIEnv *env, jobject self, jlong h, jint i) { return PAR(h, i)->ch_layout.nb_channels; }

FN(jstring, nativeGetTrackMime)(JNIEnv *env, jobject self, jlong h, jint i) {
    const char *mime = NULL;
    switch (PAR(h, i)->codec_id) {
    case AV_CODEC_ID_H264: mime = "video/avc"; break;
    case AV_CODEC_ID_HEVC: mime = "video/hevc"; break;
    case AV_CODEC_ID_AAC: mime = "audio/mp4a-latm"; break;
    case AV_CODEC_ID_MP2: mime = "audio/mpeg-L2"; break;
    case AV_CODEC_ID_MP3: mime = "audio/mpeg"; break;
    case AV_CODEC_ID_AC3: mime = "audio/ac3"; break;
    default: break; // not reported: the caller leaves the track out
    }
    return mime ? (*env)->NewStringUTF(env, mime) : NULL;
}

FN(jbyteArray, nativeGetTrackCsd)(JNIEnv *env, jobject self, jlong h, jint i) {
    AVCodecParameters *p = PAR(h, i);
    uint8_t asc[2];
    const uint8_t *csd = p->extradata;
    int size = p->extradata_size;
    if (p->codec_id == AV_CODEC_ID_AAC && size == 0) {
        static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int f = 0;
        while (f < 12 && rates[f] != p->sample_rate) f++;
        int config = ((p->profile >= 0 ? p->profile : 1) + 1) << 11 | f << 7 | p->ch_layout.nb_channels << 3;
        asc[0] = config >> 8; asc[1] = config & 0xff;
        csd = asc; size = 2;
    }
    if (size == 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)csd);
    return out;
}

// The packet's size once copied; above capacity, the size it needs (kept for the next call); 0 at
// end of stream; an FFmpeg error code (negative) on failure.
FN(jint, nativeReadPacket)(JNIEnv *env, jobject self, jlong h, jobject out, jint capacity) {
    Demux *d = (Demux *)(intptr_t)h;
    if (!d->pending) {
        int ret = av_read_frame(d->fmt, d->pkt);
        if (ret == AVERROR_EOF) return 0;
        if (ret < 0) return ret;
    }
    AVPacket *pkt = d->pkt;
    int skip = 0;
    if (PAR(h, pkt->stream_index)->codec_id == AV_CODEC_ID_AAC && pkt->size > 7 && pkt->data[0] == 0xff && (pkt->data[1] & 0xf0) == 0xf0)
        skip = (pkt->data[1] & 1) ? 7 : 9; // ADTS header, without or with CRC
    int size = pkt->size - skip;
    if (size > capacity) { d->pending = 1; return size; }
    memcpy((*env)->GetDirectBufferAddress(env, out), pkt->data + skip, size);
    int64_t ts = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
    d->track = pkt->stream_index;
    d->pts_us = av_rescale_q(ts, d->fmt->streams[pkt->stream_index]->time_base, AV_TIME_BASE_Q);
    d->key = (pkt->flags & AV_PKT_FLAG_KEY) != 0;
    d->pending = 0;
    av_packet_unref(pkt);
    return size;
}

FN(jint, nativeLastPacketTrackIndex)(JNIEnv *env, jobject self, jlong h) { return ((Demux *)(intptr_t)h)->track; }
FN(jlong, nativeLastPacketPtsUs)(JNIEnv *env, jobject self, jlong h) { return ((Demux *)(intptr_t)h)->pts_us; }
FN(jboolean, nativeLastPacketIsKeyframe)(JNIEnv *env, jobject self, jlong h) { return ((Demux *)(intptr_t)h)->key; }

FN(void, nativeClose)(JNIEnv *env, jobject self, jlong h) {
    Demux *d = (Demux *)(intptr_t)h;
    av_packet_free(&d->pkt);
    avformat_close_input(&d->fmt);
    free(d);
}
