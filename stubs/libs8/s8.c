/*
 * Stand-in for the game's native support library libs8, built for the machine the
 * program runs on here (the original library is not part of this source). The app's
 * Application class loads it at class initialisation; its one native method is
 * JFile.byteArrayToShortArray, which turns little-endian byte pairs into shorts,
 * the same conversion JFile.readShorts does in Java.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_belratix_dolphin_drive_JFile_byteArrayToShortArray(JNIEnv *env, jclass cls,
                                                            jbyteArray bytes, jshortArray shorts)
{
    (void) cls;
    jsize nbytes = (*env)->GetArrayLength(env, bytes);
    jsize nshorts = (*env)->GetArrayLength(env, shorts);
    jsize n = nbytes / 2 < nshorts ? nbytes / 2 : nshorts;
    jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, shorts, NULL);
    for (jsize k = 0; k < n; k++)
        out[k] = (jshort) ((in[2 * k] & 0xff) | ((in[2 * k + 1] & 0xff) << 8));
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, shorts, out, 0);
}
