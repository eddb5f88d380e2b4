/*
 * Stand-in for the camera maker's PANYuv library, which is not to be had.
 * It converts the bitmap's ARGB pixels (read through Bitmap.getPixels) to YUV420 planar (I420)
 * or semi-planar (NV12) with the BT.601 integer formulas. Returns 0 on success, -1 otherwise.
 */
#include <jni.h>
#include <stdlib.h>

static int convert(JNIEnv *env, jobject bitmap, jbyteArray yuv, int semiPlanar) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    int w = (*env)->CallIntMethod(env, bitmap, getWidth);
    int h = (*env)->CallIntMethod(env, bitmap, getHeight);
    int frame = w * h, x, y;
    jintArray pixelArray;
    jint *argb;
    unsigned char *out;

    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, yuv) < frame * 3 / 2) return -1;
    pixelArray = (*env)->NewIntArray(env, frame);
    if (pixelArray == NULL) return -1;
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixelArray, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return -1;
    argb = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    out = malloc(frame * 3 / 2);
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int p = argb[y * w + x];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            out[y * w + x] = (unsigned char) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((y & 1) == 0 && (x & 1) == 0) {
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                int c = (y / 2) * (w / 2) + x / 2;
                if (x / 2 >= w / 2 || y / 2 >= h / 2) continue;
                if (semiPlanar) {
                    out[frame + 2 * c] = (unsigned char) u;
                    out[frame + 2 * c + 1] = (unsigned char) v;
                } else {
                    out[frame + c] = (unsigned char) u;
                    out[frame + frame / 4 + c] = (unsigned char) v;
                }
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixelArray, argb, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, yuv, 0, frame * 3 / 2, (jbyte *) out);
    free(out);
    return 0;
}

JNIEXPORT jint JNICALL
Java_app_drarorio_earpick_1vga_media_Mp4Encoder_nativeConvertARGB2YUV420P(JNIEnv *env, jobject self,
        jobject bitmap, jbyteArray yuv) {
    return convert(env, bitmap, yuv, 0);
}

JNIEXPORT jint JNICALL
Java_app_drarorio_earpick_1vga_media_Mp4Encoder_nativeConvertARGB2YUV420SP(JNIEnv *env, jobject self,
        jobject bitmap, jbyteArray yuv) {
    return convert(env, bitmap, yuv, 1);
}
