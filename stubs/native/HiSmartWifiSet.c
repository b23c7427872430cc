/* Stand-in for the native libHiSmartWifiSet (camera Wi-Fi smart connection) behind com.velrevia.HiSmartWifiSet:
 * HiStartSmartConnection sends the network once, as the library sends it over the air, in one UDP packet to
 * 127.0.0.1:SMART_PORT (7020), where the simulated cameras (stubs/java/com/tutk/IOTC/SimCamera.java, the same port)
 * hear it: SSID (32 bytes), password (64 bytes), auth mode (1 byte), text zero-padded. It answers 0 when sent and 1
 * when it can't send (no SSID, a field longer than its bytes, no socket). HiStopSmartConnection answers 0 (stopped). */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define SMART_PORT 7020
#define SSID_BYTES 32
#define PASSWORD_BYTES 64

JNIEXPORT jint JNICALL Java_com_velrevia_HiSmartWifiSet_HiStartSmartConnection(JNIEnv *env, jclass cls,
		jstring szSSID, jstring szPassWord, jbyte byAuthMode) {
	unsigned char packet[SSID_BYTES + PASSWORD_BYTES + 1] = {0};
	const char *ssid = (*env)->GetStringUTFChars(env, szSSID, NULL);
	const char *password = (*env)->GetStringUTFChars(env, szPassWord, NULL);
	size_t ssidLength = strlen(ssid), passwordLength = strlen(password);
	ssize_t sent = -1;
	if (ssidLength > 0 && ssidLength <= SSID_BYTES && passwordLength <= PASSWORD_BYTES) {
		memcpy(packet, ssid, ssidLength);
		memcpy(packet + SSID_BYTES, password, passwordLength);
		packet[SSID_BYTES + PASSWORD_BYTES] = (unsigned char) byAuthMode;
		int sender = socket(AF_INET, SOCK_DGRAM, 0);
		if (sender >= 0) {
			struct sockaddr_in target = {0};
			target.sin_family = AF_INET;
			target.sin_port = htons(SMART_PORT);
			target.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
			sent = sendto(sender, packet, sizeof packet, 0, (struct sockaddr *) &target, sizeof target);
			close(sender);
		}
	}
	(*env)->ReleaseStringUTFChars(env, szSSID, ssid);
	(*env)->ReleaseStringUTFChars(env, szPassWord, password);
	return sent == (ssize_t) sizeof packet ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_velrevia_HiSmartWifiSet_HiStopSmartConnection(JNIEnv *env, jclass cls) {
	return 0;
}
