// Stand-in for Espressif's EspTouch IEsptouchResult: what one ESP device answered to the smart config.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    /** True when the device received the network and answered. */
    boolean isSuc();

    /** The device's BSSID (its MAC), twelve lowercase hex digits. */
    String getBssid();

    /** The address the device has on the network. */
    InetAddress getInetAddress();
}
