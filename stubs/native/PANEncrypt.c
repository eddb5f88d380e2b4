/*
 * Stand-in for the camera maker's PANEncrypt library, which is not to be had.
 * It ciphers the 8-byte verify challenge with a stand-in cipher of its own; the camera
 * stand-in (stubs/java/standin/CameraStandIn.java) answers with the same one.
 */
#include <jni.h>

static const unsigned char KEY[8] = {0x5a, 0x13, 0xc7, 0x2e, 0x91, 0x6b, 0xf4, 0x08};

JNIEXPORT void JNICALL
Java_app_drarorio_earpick_1vga_common_EarpickDevice_nativeEncrypt(JNIEnv *env, jobject self,
        jbyteArray data, jbyteArray out, jint length) {
    jbyte in[64], res[64];
    int i;
    if (length <= 0 || length > 64) return;
    (*env)->GetByteArrayRegion(env, data, 0, length, in);
    for (i = 0; i < length; i++) {
        unsigned char x = (unsigned char) in[i] ^ KEY[i % 8];
        x = (unsigned char) ((x << 3) | (x >> 5));
        res[i] = (jbyte) (x + (unsigned char) in[(i + 1) % length]);
    }
    (*env)->SetByteArrayRegion(env, out, 0, length, res);
}
