// Stand-in for the Ezviz open SDK's EZCameraInfo: one camera (channel) of a device in the stand-in account.
package com.videogo.openapi.bean;

import java.io.Serializable;

public class EZCameraInfo implements Serializable {
    private final String deviceSerial;
    private final int cameraNo;
    private final String cameraName;
    private final String cameraCover;

    public EZCameraInfo(String deviceSerial, int cameraNo, String cameraName, String cameraCover) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
        this.cameraName = cameraName;
        this.cameraCover = cameraCover;
    }

    public String getDeviceSerial() { return deviceSerial; }
    public int getCameraNo() { return cameraNo; }
    public String getCameraName() { return cameraName; }
    public String getCameraCover() { return cameraCover; }
}
