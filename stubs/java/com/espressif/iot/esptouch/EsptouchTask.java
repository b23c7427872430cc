// Stand-in for Espressif's EspTouch EsptouchTask: sends the network's SSID, BSSID and password in UDP
// packets to the ESP devices (here the stand-in device on loopback, standin.EspDevice) and returns one
// result per device that answers (6 bytes MAC + 4 bytes IPv4) before its time runs out.
package com.espressif.iot.esptouch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask {

    /** Where the devices listen: loopback stands for the air around the phone. */
    public static final String TARGET_HOST = "127.0.0.1";
    public static final int TARGET_PORT = 7001;
    /** How long the devices have to answer. */
    public static final int WAIT_MS = 2000;
    private static final int RESEND_MS = 100;

    private final String mSsid;
    private final String mBssid;
    private final String mPassword;

    public EsptouchTask(String apSsid, String apBssid, String apPassword) {
        mSsid = apSsid;
        mBssid = apBssid;
        mPassword = apPassword;
    }

    /**
     * Blocks until expectTaskResultCount devices answered (all that answer in time when it is 0 or
     * less), one result per device.
     */
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        byte[] data = (mSsid + "\n" + mBssid + "\n" + mPassword).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(RESEND_MS);
            InetAddress target = InetAddress.getByName(TARGET_HOST);
            long end = System.currentTimeMillis() + WAIT_MS;
            while (System.currentTimeMillis() < end
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                socket.send(new DatagramPacket(data, data.length, target, TARGET_PORT));
                DatagramPacket reply = new DatagramPacket(new byte[10], 10);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (reply.getLength() != 10) {
                    continue;
                }
                StringBuilder bssid = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    bssid.append(String.format("%02x", reply.getData()[i] & 0xff));
                }
                if (seen.add(bssid.toString())) {
                    results.add(new Result(bssid.toString(),
                            InetAddress.getByAddress(Arrays.copyOfRange(reply.getData(), 6, 10))));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    private static class Result implements IEsptouchResult {
        private final String mBssid;
        private final InetAddress mAddress;

        Result(String bssid, InetAddress address) {
            mBssid = bssid;
            mAddress = address;
        }

        @Override
        public boolean isSuc() {
            return true;
        }

        @Override
        public String getBssid() {
            return mBssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return mAddress;
        }
    }
}
