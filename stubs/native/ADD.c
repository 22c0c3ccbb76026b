/*
 * Plain stand-in for the native library "ADD", which com.lanbera.tm30.TmActivity loads before "Tm30".
 * The app calls nothing in it, so it only tells the JVM which JNI version it needs.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
