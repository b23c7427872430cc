// Stand-in for the Ezviz open SDK's EZProbeDeviceInfo: what the stand-in cloud tells about a device by its serial.
package com.videogo.openapi.bean;

public class EZProbeDeviceInfo {
    private final EZDeviceInfo device;

    public EZProbeDeviceInfo(EZDeviceInfo device) {
        this.device = device;
    }

    public int getStatus() { return device.getStatus(); }
    public int getAvailableChannelCount() { return device.getSupportChannelNums() - device.getCameraNum(); }
    public String getDefaultPicPath() { return device.getDeviceCover(); }
    public String getDisplayName() { return device.getDeviceName(); }
    public String getFullSerial() { return device.getDeviceType() + "(" + device.getDeviceSerial() + ")"; }
    public int getRelatedDeviceCount() { return 0; }
    public String getReleaseVersion() { return device.getDeviceVersion(); }
    public String getSubSerial() { return device.getDeviceSerial(); }
    public int getSupportWifi() { return 1; }
}
