/*
 * Stand-in for libauth, the native licence-key decoder that model/License loads with
 * System.loadLibrary("auth"); the real library is not part of this project. It refuses every key:
 * stringFromJNI returns the bytes of "error", which License and LoginActivity read as a failed
 * decode, so no key is ever accepted.
 *
 * Build for a JVM run (put the directory on -Djava.library.path):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o libauth.so auth.c
 * or with the NDK as jni/auth.c for a device build.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_pl_elnobex_lbx_1android_model_License_stringFromJNI(JNIEnv *env, jobject thiz, jstring key)
{
    static const char refused[] = "error";
    jsize length = (jsize) (sizeof(refused) - 1);
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) refused);
    return result;
}
