package com.jalvodor.smarthome.esp;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks the ESP devices at ip (a device or a broadcast address) for their ids over UDP, times times,
 * and reports each device once, then the count. The callbacks come from a background thread.
 */
public abstract class GetLocalDevices {

    /** The port the devices answer the search and the validation on. */
    public static final int PORT = 7010;
    /** How long each ask waits for answers. */
    static final int WAIT_MS = 500;

    private final int mTimes;
    private final String mIp;

    public GetLocalDevices(Context context, WifiManager wifiManager, int times, String ip) {
        mTimes = times;
        mIp = ip;
    }

    public abstract void onScanedDevices(String deviceHost, String deviceId);

    public abstract void onScanedFinish(int devicesCount);

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onScanedFinish(scan());
            }
        }).start();
    }

    private int scan() {
        Set<String> found = new HashSet<>();
        byte[] ask = "search".getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(WAIT_MS);
            InetAddress address = InetAddress.getByName(mIp);
            for (int i = 0; i < mTimes; i++) {
                socket.send(new DatagramPacket(ask, ask.length, address, PORT));
                try {
                    while (true) {
                        DatagramPacket reply = new DatagramPacket(new byte[256], 256);
                        socket.receive(reply);
                        String deviceId = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                        if (found.add(deviceId)) {
                            onScanedDevices(reply.getAddress().getHostAddress(), deviceId);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // this ask's answers are in
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return found.size();
    }
}
