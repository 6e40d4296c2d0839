/*
 * JNI layer of com.dalravik.video.NativeAacDecoder over FAAD2 (Debian's libfaad-dev).
 * A handle is a small index into a table of decoders, since the Java side keeps it in an int.
 * getAudioBuf gives interleaved stereo 16-bit PCM, doubling a mono channel, because AacPlayer's
 * AudioTrack is always stereo.
 */
#include <jni.h>
#include <neaacdec.h>

#define MAX_DECODERS 64

static NeAACDecHandle decoders[MAX_DECODERS];
static int ready[MAX_DECODERS];

static NeAACDecHandle get(jlong h)
{
    return (h > 0 && h < MAX_DECODERS) ? decoders[h] : NULL;
}

JNIEXPORT jint JNICALL Java_com_dalravik_video_NativeAacDecoder_initAudioPlayer(JNIEnv *env, jobject obj, jshort nch, jint rate, jint bits)
{
    int i;
    for (i = 1; i < MAX_DECODERS; i++) {
        if (decoders[i] == NULL) {
            NeAACDecConfigurationPtr conf;
            decoders[i] = NeAACDecOpen();
            if (decoders[i] == NULL) return 0;
            conf = NeAACDecGetCurrentConfiguration(decoders[i]);
            conf->outputFormat = FAAD_FMT_16BIT;
            NeAACDecSetConfiguration(decoders[i], conf);
            ready[i] = 0;
            return i;
        }
    }
    return 0;
}

static int init(NeAACDecHandle dec, jlong h, unsigned char *data, jint len, unsigned long *rate, unsigned char *ch)
{
    long r = NeAACDecInit(dec, data, (unsigned long)len, rate, ch);
    if (r >= 0) ready[h] = 1;
    return (int)r;
}

static int valid(JNIEnv *env, jbyteArray buf, jint off, jint len)
{
    return off >= 0 && len > 0 && (long)off + len <= (*env)->GetArrayLength(env, buf);
}

JNIEXPORT jint JNICALL Java_com_dalravik_video_NativeAacDecoder_getAudioInfo(JNIEnv *env, jobject obj, jlong h, jbyteArray buf, jint off, jint len, jshortArray out)
{
    NeAACDecHandle dec = get(h);
    unsigned long rate = 0;
    unsigned char ch = 0;
    jbyte *p;
    int r;
    if (dec == NULL || !valid(env, buf, off, len)) return -1;
    p = (*env)->GetByteArrayElements(env, buf, NULL);
    r = init(dec, h, (unsigned char *)p + off, len, &rate, &ch);
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    if ((*env)->GetArrayLength(env, out) >= 2) {
        jshort info[2] = {(jshort)rate, (jshort)ch};
        (*env)->SetShortArrayRegion(env, out, 0, 2, info);
    }
    return r;
}

JNIEXPORT jint JNICALL Java_com_dalravik_video_NativeAacDecoder_getAudioBuf(JNIEnv *env, jobject obj, jlong h, jbyteArray buf, jint off, jint len, jshortArray out)
{
    NeAACDecHandle dec = get(h);
    NeAACDecFrameInfo info;
    unsigned long rate;
    unsigned char ch;
    short *pcm;
    jbyte *p;
    jshort *o;
    jsize outSize;
    int i, frames, count = 0;
    if (dec == NULL || !valid(env, buf, off, len)) return 0;
    p = (*env)->GetByteArrayElements(env, buf, NULL);
    if (!ready[h] && init(dec, h, (unsigned char *)p + off, len, &rate, &ch) < 0) {
        (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
        return 0;
    }
    pcm = (short *)NeAACDecDecode(dec, &info, (unsigned char *)p + off, (unsigned long)len);
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    if (pcm == NULL || info.error != 0 || info.channels == 0) return 0;
    frames = (int)(info.samples / info.channels);
    outSize = (*env)->GetArrayLength(env, out);
    if (frames * 2 > outSize) frames = outSize / 2;
    o = (*env)->GetShortArrayElements(env, out, NULL);
    for (i = 0; i < frames; i++) {
        o[count++] = pcm[i * info.channels];
        o[count++] = pcm[i * info.channels + (info.channels > 1 ? 1 : 0)];
    }
    (*env)->ReleaseShortArrayElements(env, out, o, 0);
    return count;
}

JNIEXPORT jint JNICALL Java_com_dalravik_video_NativeAacDecoder_CloseAac(JNIEnv *env, jobject obj, jlong h)
{
    NeAACDecHandle dec = get(h);
    if (dec == NULL) return -1;
    NeAACDecClose(dec);
    decoders[h] = NULL;
    ready[h] = 0;
    return 0;
}
