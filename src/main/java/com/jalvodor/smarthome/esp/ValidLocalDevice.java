package com.jalvodor.smarthome.esp;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Constructing it starts the check: sends the token to the device at ip and reports whether the
 * device that answers is deviceId (false when none answers in time). validResult comes from a
 * background thread.
 */
public abstract class ValidLocalDevice {

    static final int WAIT_MS = 1000;

    public ValidLocalDevice(Context context, WifiManager wifiManager, final String deviceId, final String ip, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                validResult(deviceId.equals(ask(ip, token)));
            }
        }).start();
    }

    public abstract void validResult(boolean isSuccess);

    /** The id of the device that answers, or null. */
    private static String ask(String ip, String token) {
        byte[] ask = ("valid " + token).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(WAIT_MS);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(ip), GetLocalDevices.PORT));
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null; // no answer in time
        }
    }
}
