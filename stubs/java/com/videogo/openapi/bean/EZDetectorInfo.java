// Stand-in for the Ezviz open SDK's EZDetectorInfo: a detector linked to a device (the stand-in's devices have none).
package com.videogo.openapi.bean;

import java.io.Serializable;

public class EZDetectorInfo implements Serializable {
    private String detectorTypeName;

    public String getDetectorTypeName() { return detectorTypeName; }
}
