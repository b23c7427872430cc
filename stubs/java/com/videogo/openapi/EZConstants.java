// Stand-in for the Ezviz open SDK's EZConstants: Wi-Fi set-up statuses and the player's Handler message codes.
package com.videogo.openapi;

public class EZConstants {
    public enum EZWifiConfigStatus {
        DEVICE_WIFI_CONNECTING(1), DEVICE_WIFI_CONNECTED(2), DEVICE_PLATFORM_REGISTED(3);

        private final int status;

        EZWifiConfigStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class EZRealPlayConstants {
        public static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
        public static final int MSG_REALPLAY_PLAY_FAIL = 103;
    }

    public static class EZPlaybackConstants {
        public static final int MSG_REMOTEPLAYBACK_PLAY_SUCCESS = 205;
        public static final int MSG_REMOTEPLAYBACK_PLAY_FAIL = 206;
    }
}
