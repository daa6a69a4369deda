/*
 * Stand-in for libhardware-print, the vendor library behind hardware.print.printer (the built-in
 * 384-dot thermal printer), loaded with System.loadLibrary("hardware-print"); the real library is
 * not part of this project. It keeps what it is told: Open() answers 0 (opened), and every line
 * image sent by PrintImage/PrintImageEx is appended, as rows of '#' (dark) and ' ' (light) 384
 * wide, to the file named by the Java system property "hardware.print.out" (nothing is kept when
 * the property is unset). PrintImage gets ARGB_4444 pixels, PrintImageEx bytes of length/384/rows
 * bytes per pixel (4 = ARGB_8888).
 *
 * Build for a JVM run (put the directory on -Djava.library.path):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o libhardware-print.so hardware_print.c
 * or with the NDK as jni/hardware_print.c for a device build.
 */
#include <jni.h>
#include <stdio.h>

static FILE *open_out(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "hardware.print.out"));
    if (path == NULL)
        return NULL;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *out = fopen(name, "a");
    (*env)->ReleaseStringUTFChars(env, path, name);
    return out;
}

/* One image: rows of 384 pixels, dark when red+green+blue is below half. */
static void keep(FILE *out, const unsigned char *pixels, jsize count, int bytesPerPixel)
{
    jsize i;
    for (i = 0; i < count; i++) {
        const unsigned char *p = pixels + (size_t) i * bytesPerPixel;
        int rgb = bytesPerPixel == 2 ? ((p[1] >> 4) + (p[1] & 15) + (p[0] >> 4)) * 17 : p[0] + p[1] + p[2];
        fputc(rgb < 383 ? '#' : ' ', out);
        if (i % 384 == 383)
            fputc('\n', out);
    }
}

JNIEXPORT jint JNICALL Java_hardware_print_printer_Open(JNIEnv *env, jclass clazz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_hardware_print_printer_PrintImage(JNIEnv *env, jclass clazz, jshortArray data)
{
    FILE *out = open_out(env);
    if (out != NULL) {
        jsize count = (*env)->GetArrayLength(env, data);
        jshort *pixels = (*env)->GetShortArrayElements(env, data, NULL);
        keep(out, (const unsigned char *) pixels, count, 2);
        (*env)->ReleaseShortArrayElements(env, data, pixels, JNI_ABORT);
        fclose(out);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_hardware_print_printer_PrintImageEx(JNIEnv *env, jclass clazz, jbyteArray data, jint bytesPerPixel)
{
    FILE *out = open_out(env);
    if (out != NULL && bytesPerPixel > 0) {
        jsize length = (*env)->GetArrayLength(env, data);
        jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
        keep(out, (const unsigned char *) pixels, length / bytesPerPixel, bytesPerPixel);
        (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    }
    if (out != NULL)
        fclose(out);
    return 0;
}
