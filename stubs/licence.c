/*
 * Stand-in for the key app's licence check, which is not part of this project. It always
 * refuses, so the app runs without key.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_alvator_android_ciso_CISO_isValidProVersion(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}
