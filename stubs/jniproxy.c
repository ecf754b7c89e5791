/*
 * Stand-in for the game's native engine, libjniproxy: no game and no renderer. It implements the
 * native methods of com.Cytatra.LT3R.MainActivity, prints one line per call with the values it
 * received, and keeps those lines until the tests' EngineLog.take() collects them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char calls[65536];
static size_t used;
static jint textures;

static void record(const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("jniproxy: %s\n", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    size_t length = strlen(line);
    if (used + length + 2 <= sizeof calls) {
        memcpy(calls + used, line, length);
        used += length;
        calls[used++] = '\n';
        calls[used] = '\0';
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_Cytatra_LT3R_MainActivity_init(JNIEnv *env, jobject self, jstring arg) {
    const char *path = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    record("init %s", path ? path : "null");
    if (path) {
        (*env)->ReleaseStringUTFChars(env, arg, path);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT3R_MainActivity_render(JNIEnv *env, jobject self, jint elapsed, jint cont,
        jint touch, jfloat touchX1, jfloat touchY1, jfloat touchX2, jfloat touchY2) {
    record("render %d %d %d %g %g %g %g", elapsed, cont, touch, touchX1, touchY1, touchX2, touchY2);
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT3R_MainActivity_setViewSize(JNIEnv *env, jobject self, jint w, jint h) {
    record("setViewSize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT3R_MainActivity_resume(JNIEnv *env, jobject self) {
    record("resume");
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT3R_MainActivity_suspend(JNIEnv *env, jobject self) {
    record("suspend");
}

JNIEXPORT jint JNICALL Java_com_Cytatra_LT3R_MainActivity_MO_1CreateTexture(JNIEnv *env, jobject self, jint w, jint h) {
    pthread_mutex_lock(&lock);
    jint id = ++textures;
    pthread_mutex_unlock(&lock);
    record("MO_CreateTexture %d %d -> %d", w, h, id);
    return id;
}

/* The calls recorded since the last take, one line each, for the tests' com.Cytatra.LT3R.EngineLog. */
JNIEXPORT jstring JNICALL Java_com_Cytatra_LT3R_EngineLog_take(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jstring taken = (*env)->NewStringUTF(env, calls);
    used = 0;
    calls[0] = '\0';
    pthread_mutex_unlock(&lock);
    return taken;
}
