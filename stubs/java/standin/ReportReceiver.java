// Stand-in for the crash-report server: a small HTTP server on 127.0.0.1 that accepts the
// multipart POST of ErrorReport.report, keeps the part named "file", and answers a settable status.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportReceiver {
    private static HttpServer server;
    private static volatile int status = 200;
    /** Contents of each part named "file" received, oldest first. */
    public static final List<String> received = new ArrayList<>();

    /** Starts the server once; returns its port. */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
                    String file = filePart(body, type);
                    if (file != null) {
                        synchronized (received) { received.add(file); }
                        System.out.println("[crash-report server] received a report (" + file.length() + " chars), answered " + status);
                    }
                    byte[] answer = (file == null ? "no file part" : "ok").getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(file == null ? 400 : status, answer.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(answer);
                    out.close();
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Status answered to later uploads (200 by default). */
    public static void setStatus(int code) {
        status = code;
    }

    private static String filePart(String body, String type) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        for (String part : body.split(boundary)) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"file\"")) {
                String data = part.substring(end + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                return new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
