/* Stand-in for the native libHiSmartWifiSet (camera Wi-Fi smart connection) behind com.velrevia.HiSmartWifiSet:
 * it sends nothing over the air and answers 0 (started / stopped). */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_velrevia_HiSmartWifiSet_HiStartSmartConnection(JNIEnv *env, jclass cls,
		jstring szSSID, jstring szPassWord, jbyte byAuthMode) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velrevia_HiSmartWifiSet_HiStopSmartConnection(JNIEnv *env, jclass cls) {
	return 0;
}
