/*
 * Stands in for libprotocol, the display maker's native message codec behind
 * com.renvivex.easiair.protocol.SWSTProtocolSdk. Each native method hands the work to the Java
 * codec stubs.protocol.WireCodec (same class loader as SWSTProtocolSdk); a failure is reported
 * through the static SWSTProtocolSdk.printLog(int, String) and returns null.
 * Built by the Maven build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define SDK_CLASS "com/renvivex/easiair/protocol/SWSTProtocolSdk"
#define CODEC_CLASS "stubs/protocol/WireCodec"
#define LOG_ERROR 6

static void log_failure(JNIEnv *env, const char *what)
{
    char text[512];
    const char *detail = "";
    jstring description = NULL;
    jthrowable error = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    if (error != NULL) {
        jclass type = (*env)->GetObjectClass(env, error);
        jmethodID to_string = (*env)->GetMethodID(env, type, "toString", "()Ljava/lang/String;");
        description = (jstring) (*env)->CallObjectMethod(env, error, to_string);
        if (description != NULL) {
            detail = (*env)->GetStringUTFChars(env, description, NULL);
        }
    }
    snprintf(text, sizeof(text), " %s failed: %s", what, detail);
    if (description != NULL) {
        (*env)->ReleaseStringUTFChars(env, description, detail);
    }
    (*env)->ExceptionClear(env);
    jclass sdk = (*env)->FindClass(env, SDK_CLASS);
    jmethodID print_log = sdk == NULL ? NULL
            : (*env)->GetStaticMethodID(env, sdk, "printLog", "(ILjava/lang/String;)V");
    if (print_log != NULL) {
        (*env)->CallStaticVoidMethod(env, sdk, print_log, LOG_ERROR, (*env)->NewStringUTF(env, text));
    }
    (*env)->ExceptionClear(env);
}

/* Calls a static method of the Java codec; returns its result, or NULL after logging a failure. */
static jobject call_codec(JNIEnv *env, int returns_object, const char *name, const char *signature, ...)
{
    jobject result = NULL;
    va_list args;
    jclass codec = (*env)->FindClass(env, CODEC_CLASS);
    jmethodID method = codec == NULL ? NULL : (*env)->GetStaticMethodID(env, codec, name, signature);
    if (method == NULL) {
        log_failure(env, name);
        return NULL;
    }
    va_start(args, signature);
    if (returns_object) {
        result = (*env)->CallStaticObjectMethodV(env, codec, method, args);
    } else {
        (*env)->CallStaticVoidMethodV(env, codec, method, args);
    }
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        log_failure(env, name);
        return NULL;
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_renvivex_easiair_protocol_SWSTProtocolSdk_bufferToFrame(JNIEnv *env, jclass clazz,
        jstring stream_id, jbyteArray bytes)
{
    return (jobjectArray) call_codec(env, 1, "decode",
            "(Ljava/lang/String;[B)[Lcom/renvivex/easiair/protocol/Message;", stream_id, bytes);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvivex_easiair_protocol_SWSTProtocolSdk_frameToBuffer(JNIEnv *env, jclass clazz,
        jobject message)
{
    return (jbyteArray) call_codec(env, 1, "encode",
            "(Lcom/renvivex/easiair/protocol/Message;)[B", message);
}

JNIEXPORT void JNICALL
Java_com_renvivex_easiair_protocol_SWSTProtocolSdk_release(JNIEnv *env, jclass clazz,
        jstring stream_id)
{
    call_codec(env, 0, "release", "(Ljava/lang/String;)V", stream_id);
}
