package com.jalvodor.smarthome.ipcamera.vos;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * One recorded event of a camera's SD-card list: its start time as the camera sent it, its type
 * and its status.
 */
public class RemoteEvent {

    public AVIOCTRLDEFs.STimeDay sdTimeIns;
    private byte eventType;
    private byte status;

    public RemoteEvent(AVIOCTRLDEFs.STimeDay time, byte type, byte status) {
        this.sdTimeIns = time;
        this.eventType = type;
        this.status = status;
    }

    public int getEventType() {
        return eventType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Epoch milliseconds of the start time.
     */
    public long getStartTime() {
        return sdTimeIns.getTimeInMillis();
    }
}
