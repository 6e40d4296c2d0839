/*
 * JNI functions of com.galravo.client.MainActivity.
 *
 * getVolume(buf, len):   len > 0: peak absolute value of the 16-bit little-endian PCM samples in
 *                        the first len bytes; len < 0: the MD5 of the first -len bytes, written
 *                        back into buf as 32 lowercase hex characters (returns 32).
 * getVolume2(buf, len):  peak absolute value of the first len / 2 samples.
 * LzoDec(src, off, dst, n):
 *   n > 0: an ML10 page: width at src[off], height at src[off + 2] (16-bit little-endian), then
 *          n bytes of LZO1X data that decompress to a 1-bit bitmap, ((width + 7) / 8) bytes a
 *          row, rows top down, most significant bit first. Each bit becomes one RGBA pixel in
 *          dst: set black, clear white. Returns the bytes written, 0 for bad data or short dst.
 *   n < 0: the login codec. Byte i of src[off] .. src[off - n - 1] is XORed with
 *          key[i % keylen] (the bytes of dst, the server address text) and with
 *          (0x5A + 7 * i) & 0xFF. The transform is its own inverse, so the server reverses it
 *          with the same key. Returns -n.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lzo/lzo1x.h>

static int peak16(const uint8_t *p, int count)
{
    int i, peak = 0;
    for (i = 0; i < count; i++) {
        int v = (int16_t)(p[2 * i] | (p[2 * i + 1] << 8));
        if (v < 0) v = -v;
        if (v > peak) peak = v;
    }
    return peak > 32767 ? 32767 : peak;
}

/* MD5 after RFC 1321 */
static const uint32_t K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
static const int R[64] = {7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
                          5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
                          4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
                          6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5_block(uint32_t h[4], const uint8_t *blk)
{
    uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3];
    int i;
    for (i = 0; i < 16; i++)
        w[i] = blk[4 * i] | (blk[4 * i + 1] << 8) | (blk[4 * i + 2] << 16) | ((uint32_t)blk[4 * i + 3] << 24);
    for (i = 0; i < 64; i++) {
        uint32_t f, t;
        int g;
        if (i < 16) { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
        else { f = c ^ (b | ~d); g = (7 * i) % 16; }
        t = d; d = c; c = b;
        f += a + K[i] + w[g];
        b += (f << R[i]) | (f >> (32 - R[i]));
        a = t;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d;
}

static void md5_hex(const uint8_t *msg, size_t len, char out[33])
{
    uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    uint8_t blk[64];
    uint64_t bits = (uint64_t)len * 8;
    size_t i = 0;
    int j;
    for (; i + 64 <= len; i += 64) md5_block(h, msg + i);
    memset(blk, 0, 64);
    memcpy(blk, msg + i, len - i);
    blk[len - i] = 0x80;
    if (len - i >= 56) { md5_block(h, blk); memset(blk, 0, 64); }
    for (j = 0; j < 8; j++) blk[56 + j] = (uint8_t)(bits >> (8 * j));
    md5_block(h, blk);
    for (j = 0; j < 16; j++) sprintf(out + 2 * j, "%02x", (h[j / 4] >> (8 * (j % 4))) & 0xff);
}

JNIEXPORT jint JNICALL Java_com_galravo_client_MainActivity_getVolume(JNIEnv *env, jclass cls, jbyteArray buf, jint len)
{
    jsize size = (*env)->GetArrayLength(env, buf);
    jbyte *p;
    int ret;
    if (len == 0) return 0;
    if ((len > 0 ? len : -len) > size) return 0;
    p = (*env)->GetByteArrayElements(env, buf, NULL);
    if (len > 0) {
        ret = peak16((const uint8_t *)p, len / 2);
    } else if (size < 32) {
        ret = 0;
    } else {
        char hex[33];
        md5_hex((const uint8_t *)p, (size_t)-len, hex);
        memcpy(p, hex, 32);
        ret = 32;
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, 0);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_galravo_client_MainActivity_getVolume2(JNIEnv *env, jclass cls, jshortArray buf, jint len)
{
    jsize size = (*env)->GetArrayLength(env, buf);
    int i, count = len / 2, peak = 0;
    jshort *p;
    if (count > size) count = size;
    if (count <= 0) return 0;
    p = (*env)->GetShortArrayElements(env, buf, NULL);
    for (i = 0; i < count; i++) {
        int v = p[i] < 0 ? -p[i] : p[i];
        if (v > peak) peak = v;
    }
    (*env)->ReleaseShortArrayElements(env, buf, p, JNI_ABORT);
    return peak > 32767 ? 32767 : peak;
}

static jint ml10_page(JNIEnv *env, jbyteArray src, jint off, jbyteArray dst, jint n)
{
    jsize srcSize = (*env)->GetArrayLength(env, src), dstSize = (*env)->GetArrayLength(env, dst);
    jbyte *s, *d;
    uint8_t *bits;
    int w, h, stride, x, y;
    lzo_uint outLen;
    jint ret = 0;
    if (off < 0 || off + 4 + (long)n > srcSize) return 0;
    s = (*env)->GetByteArrayElements(env, src, NULL);
    w = (uint8_t)s[off] | ((uint8_t)s[off + 1] << 8);
    h = (uint8_t)s[off + 2] | ((uint8_t)s[off + 3] << 8);
    stride = (w + 7) / 8;
    if (w > 0 && h > 0 && (long)w * h * 4 <= dstSize && lzo_init() == LZO_E_OK) {
        outLen = (lzo_uint)stride * h;
        bits = malloc(outLen);
        if (bits && lzo1x_decompress_safe((const uint8_t *)s + off + 4, n, bits, &outLen, NULL) == LZO_E_OK
            && outLen == (lzo_uint)stride * h) {
            d = (*env)->GetByteArrayElements(env, dst, NULL);
            for (y = 0; y < h; y++)
                for (x = 0; x < w; x++) {
                    uint8_t v = (bits[y * stride + x / 8] >> (7 - x % 8)) & 1 ? 0 : 255;
                    jbyte *px = d + 4 * ((long)y * w + x);
                    px[0] = px[1] = px[2] = (jbyte)v;
                    px[3] = (jbyte)255;
                }
            (*env)->ReleaseByteArrayElements(env, dst, d, 0);
            ret = w * h * 4;
        }
        free(bits);
    }
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_galravo_client_MainActivity_LzoDec(JNIEnv *env, jclass cls, jbyteArray src, jint off, jbyteArray dst, jint n)
{
    jsize srcSize, keyLen;
    jbyte *s, *key;
    int i;
    if (n > 0) return ml10_page(env, src, off, dst, n);
    srcSize = (*env)->GetArrayLength(env, src);
    if (n == 0 || off < 0 || off - (long)n > srcSize) return 0;
    keyLen = (*env)->GetArrayLength(env, dst);
    s = (*env)->GetByteArrayElements(env, src, NULL);
    key = (*env)->GetByteArrayElements(env, dst, NULL);
    for (i = 0; i < -n; i++)
        s[off + i] ^= (jbyte)((keyLen > 0 ? key[i % keyLen] : 0) ^ ((0x5A + 7 * i) & 0xff));
    (*env)->ReleaseByteArrayElements(env, dst, key, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, src, s, 0);
    return -n;
}
