// Stand-in ESP device: on loopback UDP, answers EspTouch smart-config packets with its MAC and address,
// and the app's local search ("search") and token validation ("valid <token>") with its device id.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class EspDevice {

    public static final String HOST = "127.0.0.1";
    /** EsptouchTask.TARGET_PORT */
    public static final int CONFIG_PORT = 7001;
    /** GetLocalDevices.PORT (search and validation) */
    public static final int LOCAL_PORT = 7010;

    private static DatagramSocket configSocket;
    private static DatagramSocket localSocket;
    private static final List<Thread> threads = new ArrayList<>();

    private EspDevice() {
    }

    /** Starts (or restarts) the device answering as deviceId. */
    public static synchronized void start(String deviceId) throws IOException, InterruptedException {
        stop();
        InetAddress host = InetAddress.getByName(HOST);
        byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
        int hash = deviceId.hashCode();
        byte[] config = {0x18, (byte) 0xfe, 0x34, (byte) (hash >> 16), (byte) (hash >> 8), (byte) hash, 0, 0, 0, 0};
        System.arraycopy(host.getAddress(), 0, config, 6, 4);
        configSocket = new DatagramSocket(CONFIG_PORT, host);
        localSocket = new DatagramSocket(LOCAL_PORT, host);
        serve(configSocket, config, false);
        serve(localSocket, id, true);
    }

    /** Stops answering; returns once the ports are free again. */
    public static synchronized void stop() throws InterruptedException {
        for (DatagramSocket s : new DatagramSocket[] {configSocket, localSocket}) {
            if (s != null) {
                s.close();
            }
        }
        configSocket = null;
        localSocket = null;
        // a socket closed while a thread waits in receive is released when that thread leaves
        for (Thread t : threads) {
            t.join();
        }
        threads.clear();
    }

    /** Answers each packet with reply: local packets are "search" or "valid ...", config ones have 3 lines. */
    private static void serve(final DatagramSocket socket, final byte[] reply, final boolean local) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(new byte[512], 512);
                    try {
                        socket.receive(p);
                        String ask = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        boolean known = local ? ask.equals("search") || ask.startsWith("valid ")
                                : ask.split("\n", -1).length == 3;
                        if (known) {
                            socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "EspDevice");
        t.setDaemon(true);
        t.start();
        threads.add(t);
    }
}
