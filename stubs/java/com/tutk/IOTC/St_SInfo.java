// Stand-in for the TUTK IOTC SDK's St_SInfo: session information passed to IOTC_Session_Check (no field is read).
package com.tutk.IOTC;

public class St_SInfo {
}
