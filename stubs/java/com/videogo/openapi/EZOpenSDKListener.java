// Stand-in for the Ezviz open SDK's EZOpenSDKListener: the Wi-Fi set-up callback that EZOpenSDK.startConfigWifi reports to.
package com.videogo.openapi;

public class EZOpenSDKListener {
    public interface EZStartConfigWifiCallback {
        void onStartConfigWifiCallback(String deviceSerial, EZConstants.EZWifiConfigStatus status);
    }
}
