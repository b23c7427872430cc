/* Stand-in for the native libHiSmartWifiSet (camera Wi-Fi smart connection) behind com.velrevia.HiSmartWifiSet:
 * it sends nothing over the air; it remembers whether a smart connection is running and answers 0
 * (started / stopped). */
#include <jni.h>

static int running;

JNIEXPORT jint JNICALL Java_com_velrevia_HiSmartWifiSet_HiStartSmartConnection(JNIEnv *env, jclass cls,
		jstring szSSID, jstring szPassWord, jbyte byAuthMode) {
	running = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velrevia_HiSmartWifiSet_HiStopSmartConnection(JNIEnv *env, jclass cls) {
	running = 0;
	return 0;
}
