// Stand-in for the Ezviz open SDK's EZDeviceInfo: a device of the stand-in account (one model, "CS-C1", one camera).
package com.videogo.openapi.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo implements Serializable {
    private final String deviceSerial;
    private final String deviceName;
    private final String addTime;
    private final int isEncrypt;
    private final List<EZCameraInfo> cameraInfoList;
    private final List<EZDetectorInfo> detectorInfoList = new ArrayList<>();
    private int defence = 0;
    private int status = 1;

    public EZDeviceInfo(String deviceSerial, String deviceName, String addTime, int isEncrypt, List<EZCameraInfo> cameras) {
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.addTime = addTime;
        this.isEncrypt = isEncrypt;
        this.cameraInfoList = cameras;
    }

    public String getDeviceSerial() { return deviceSerial; }
    public String getDeviceName() { return deviceName; }
    public String getAddTime() { return addTime; }
    public int getCameraNum() { return cameraInfoList.size(); }
    public String getCategory() { return "COMMON"; }
    public int getDefence() { return defence; }
    public String getDeviceCover() { return cameraInfoList.isEmpty() ? null : cameraInfoList.get(0).getCameraCover(); }
    public String getDeviceType() { return "CS-C1"; }
    public String getDeviceVersion() { return "V5.1.0 build 170101"; }
    public List<EZCameraInfo> getCameraInfoList() { return cameraInfoList; }
    public List<EZDetectorInfo> getDetectorInfoList() { return detectorInfoList; }
    public int getIsEncrypt() { return isEncrypt; }
    public int getStatus() { return status; }
    public int getSupportChannelNums() { return cameraInfoList.size(); }
    public boolean isSupportAudioOnOff() { return true; }
    public boolean isSupportDefence() { return true; }
    public boolean isSupportDefencePlan() { return false; }
    public boolean isSupportMirrorCenter() { return false; }
    public boolean isSupportPTZ() { return false; }
    public boolean isSupportTalk() { return true; }
    public boolean isSupportUpgrade() { return true; }
    public boolean isSupportZoom() { return false; }
}
