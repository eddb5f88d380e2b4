/*
 * Plain stand-in for the camera maker's PANRtsp library (RTSP client and H.264 decoder), which is
 * not to be had and is not rebuilt here. It only opens a TCP connection to the host and port of the
 * stream address and reports the connection state to the callback; it decodes nothing, so no frame
 * is ever delivered. Its frame lock is a real lock.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <sys/socket.h>

#define RTSP_CONN_FAILED (-1000)
#define RTSP_CONN_SUCCEED 1000
#define RTSP_CONN_DISCONNECT 1001

static pthread_mutex_t frameLock = PTHREAD_MUTEX_INITIALIZER;
static jobject player = NULL, callback = NULL;
static int sock = -1;

static void report(JNIEnv *env, int state) {
    jclass cls;
    jmethodID method;
    if (callback == NULL) return;
    cls = (*env)->GetObjectClass(env, callback);
    method = (*env)->GetMethodID(env, cls, "onRtspConnStateChange",
            "(Lapp/drarorio/earpick_vga/media/PanRtspPlayer;I)V");
    if (method != NULL) (*env)->CallVoidMethod(env, callback, method, player, state);
}

#define JNI(name) Java_app_drarorio_earpick_1vga_media_PanRtspPlayer_##name

JNIEXPORT jint JNICALL JNI(nativeInit)(JNIEnv *env, jobject self) {
    if (player != NULL) (*env)->DeleteGlobalRef(env, player);
    player = (*env)->NewGlobalRef(env, self);
    return 0;
}

JNIEXPORT void JNICALL JNI(nativeSetCallback)(JNIEnv *env, jobject self, jobject cb) {
    if (callback != NULL) (*env)->DeleteGlobalRef(env, callback);
    callback = (*env)->NewGlobalRef(env, cb);
}

JNIEXPORT void JNICALL JNI(nativeSetOutputColorFormat)(JNIEnv *env, jobject self, jint format) {}

JNIEXPORT void JNICALL JNI(nativeSetOutBitmap)(JNIEnv *env, jobject self, jobject bitmap) {}

JNIEXPORT void JNICALL JNI(nativeSetCallbackConfig)(JNIEnv *env, jobject self, jstring item, jboolean value) {}

JNIEXPORT jint JNICALL JNI(nativeStartStream)(JNIEnv *env, jobject self, jstring address) {
    const char *url = (*env)->GetStringUTFChars(env, address, NULL);
    char host[256] = "", port[16] = "554";
    struct addrinfo hints, *res = NULL;
    int ok = sscanf(url, "rtsp://%255[^:/]:%15[0-9]", host, port) >= 1;
    (*env)->ReleaseStringUTFChars(env, address, url);
    if (sock >= 0) return 0;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (ok && getaddrinfo(host, port, &hints, &res) == 0) {
        sock = socket(res->ai_family, SOCK_STREAM, 0);
        if (sock >= 0 && connect(sock, res->ai_addr, res->ai_addrlen) != 0) {
            close(sock);
            sock = -1;
        }
        freeaddrinfo(res);
    }
    report(env, sock >= 0 ? RTSP_CONN_SUCCEED : RTSP_CONN_FAILED);
    return sock >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(nativeStopStream)(JNIEnv *env, jobject self) {
    if (sock < 0) return -1;
    close(sock);
    sock = -1;
    report(env, RTSP_CONN_DISCONNECT);
    return 0;
}

JNIEXPORT void JNICALL JNI(nativeLockFrame)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&frameLock);
}

JNIEXPORT void JNICALL JNI(nativeUnlockFrame)(JNIEnv *env, jobject self) {
    pthread_mutex_unlock(&frameLock);
}
