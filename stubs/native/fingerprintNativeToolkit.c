/*
 * Stand-in for the native library fingerprintNativeToolkit (a JNI library of minutiae extraction,
 * matching and NFIQ). Each native method of com.obnoto.fingerprint.FingerprintNativeToolkit is
 * forwarded to the static method of the same name and signature of
 * com.obnoto.fingerprint.NativeToolkitEngine (stubs/), which does the work through SourceAFIS.
 * An exception thrown there reaches the Java caller as it is.
 */
#include <jni.h>

#define ENGINE "com/obnoto/fingerprint/NativeToolkitEngine"

/* Finds the engine's static method; on failure a Java exception is pending and NULL is returned. */
static jmethodID find(JNIEnv *env, jclass *engine, const char *name, const char *signature)
{
	*engine = (*env)->FindClass(env, ENGINE);
	return *engine == NULL ? NULL : (*env)->GetStaticMethodID(env, *engine, name, signature);
}

JNIEXPORT jint JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_calculateNfiqScore(JNIEnv *env, jobject self, jbyteArray image)
{
	jclass engine;
	jmethodID method = find(env, &engine, "calculateNfiqScore", "([B)I");
	return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, method, image);
}

JNIEXPORT jint JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_getMinutiaeCount(JNIEnv *env, jobject self, jbyteArray image)
{
	jclass engine;
	jmethodID method = find(env, &engine, "getMinutiaeCount", "([B)I");
	return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, method, image);
}

JNIEXPORT jstring JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_enroll(JNIEnv *env, jobject self, jbyteArray images, jintArray lengths, jint count)
{
	jclass engine;
	jmethodID method = find(env, &engine, "enroll", "([B[II)Ljava/lang/String;");
	return method == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, engine, method, images, lengths, count);
}

JNIEXPORT jstring JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_identify(JNIEnv *env, jobject self, jbyteArray probe)
{
	jclass engine;
	jmethodID method = find(env, &engine, "identify", "([B)Ljava/lang/String;");
	return method == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, engine, method, probe);
}

JNIEXPORT jboolean JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_verify(JNIEnv *env, jobject self, jbyteArray gallery, jbyteArray probe)
{
	jclass engine;
	jmethodID method = find(env, &engine, "verify", "([B[B)Z");
	return method == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, engine, method, gallery, probe);
}

JNIEXPORT jint JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_addFingerprintToGallery(JNIEnv *env, jobject self, jstring template)
{
	jclass engine;
	jmethodID method = find(env, &engine, "addFingerprintToGallery", "(Ljava/lang/String;)I");
	return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, method, template);
}

JNIEXPORT jint JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_removeFingerprintFromGallery(JNIEnv *env, jobject self, jstring template)
{
	jclass engine;
	jmethodID method = find(env, &engine, "removeFingerprintFromGallery", "(Ljava/lang/String;)I");
	return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, method, template);
}

JNIEXPORT jint JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_removeMatchingFingerprintsFromGallery(JNIEnv *env, jobject self, jstring template)
{
	jclass engine;
	jmethodID method = find(env, &engine, "removeMatchingFingerprintsFromGallery", "(Ljava/lang/String;)I");
	return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, method, template);
}

JNIEXPORT jint JNICALL Java_com_obnoto_fingerprint_FingerprintNativeToolkit_clearGallery(JNIEnv *env, jobject self)
{
	jclass engine;
	jmethodID method = find(env, &engine, "clearGallery", "()I");
	return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, method);
}
