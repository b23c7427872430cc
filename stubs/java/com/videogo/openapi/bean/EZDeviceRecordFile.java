// Stand-in for the Ezviz open SDK's EZDeviceRecordFile: a recording on a device's storage (type 1 timed, 2 alarm).
package com.videogo.openapi.bean;

import java.util.Calendar;

public class EZDeviceRecordFile {
    private final Calendar startTime;
    private final Calendar stopTime;
    private final int type;

    public EZDeviceRecordFile(Calendar startTime, Calendar stopTime, int type) {
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.type = type;
    }

    public int getCameraType() { return 1; }
    public Calendar getStartTime() { return startTime; }
    public Calendar getStopTime() { return stopTime; }
    public int getType() { return type; }
}
