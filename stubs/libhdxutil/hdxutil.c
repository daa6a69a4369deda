/*
 * Stand-in for libhdxutil, the HDX handheld's vendor library behind hdx.HdxUtil (printer power,
 * shared serial port switch, barcode trigger, buzzer), loaded with System.loadLibrary("hdxutil");
 * the real library is not part of this project. It keeps what it is told: each call appends a
 * line "<method> <argument>" to the file named by the Java system property "hdxutil.out" (nothing
 * is kept when the property is unset) and answers 0 (done).
 *
 * Build for a JVM run (put the directory on -Djava.library.path):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o libhdxutil.so hdxutil.c
 * or with the NDK as jni/hdxutil.c for a device build.
 */
#include <jni.h>
#include <stdio.h>

static jint keep(JNIEnv *env, const char *method, int argument, int hasArgument)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "hdxutil.out"));
    if (path != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *out = fopen(name, "a");
        (*env)->ReleaseStringUTFChars(env, path, name);
        if (out != NULL) {
            if (hasArgument)
                fprintf(out, "%s %d\n", method, argument);
            else
                fprintf(out, "%s\n", method);
            fclose(out);
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_hdx_HdxUtil_SetPrinterPower(JNIEnv *env, jclass clazz, jint state)
{
    return keep(env, "SetPrinterPower", state, 1);
}

JNIEXPORT jint JNICALL Java_hdx_HdxUtil_TriggerScan(JNIEnv *env, jclass clazz)
{
    return keep(env, "TriggerScan", 0, 0);
}

JNIEXPORT jint JNICALL Java_hdx_HdxUtil_PowerOffScan(JNIEnv *env, jclass clazz)
{
    return keep(env, "PowerOffScan", 0, 0);
}

JNIEXPORT jint JNICALL Java_hdx_HdxUtil_buzzerControl(JNIEnv *env, jclass clazz, jint state)
{
    return keep(env, "buzzerControl", state, 1);
}

JNIEXPORT jint JNICALL Java_hdx_HdxUtil_SwitchSerialFunction(JNIEnv *env, jclass clazz, jint mode)
{
    return keep(env, "SwitchSerialFunction", mode, 1);
}
