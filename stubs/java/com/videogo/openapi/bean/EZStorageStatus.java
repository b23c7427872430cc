// Stand-in for the Ezviz open SDK's EZStorageStatus: a device's storage (SD card) in the stand-in account; formatting changes it.
package com.videogo.openapi.bean;

public class EZStorageStatus {
    private final int index;
    private final String name;
    private int formatRate;
    private int status;

    public EZStorageStatus(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() { return index; }
    public String getName() { return name; }
    public int getFormatRate() { return formatRate; }
    public int getStatus() { return status; }
    public void setFormatRate(int formatRate) { this.formatRate = formatRate; }
    public void setStatus(int status) { this.status = status; }
}
