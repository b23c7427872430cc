/*
 * Writes crash details as JSON into files under the app's private "crash" directory and later
 * uploads those files one at a time as multipart POSTs. A report built from a JSON message gets
 * its file only when save runs. A report returned by findNextReport wraps a file that already
 * exists, so report can send it directly. A file is deleted only after a 2xx reply, so a failed
 * upload stays on disk for a later findNextReport to pick up.
 */
package com.jalvodor.smarthome.CrachTracter;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class ErrorReport {
    public static String uploadURL = "http://api.crashreports.example/report.appCrash.api";
    /**
     * Used both as the charset the request accepts and to decode the reply body for logging.
     */
    public static String CHARSET = "UTF-8";

    private File file;
    private long timestamp;
    private JSONObject message;

    /**
     * The creation time in milliseconds becomes part of the file name when save runs.
     */
    public ErrorReport(JSONObject _message) {
        this.message = _message;
        this.timestamp = new Date().getTime();
    }

    /**
     * The timestamp is set here too, but report only uses the given file.
     */
    public ErrorReport(File file) {
        this.file = file;
        this.timestamp = new Date().getTime();
    }

    public void save(Context context) {
        File cacheDir = new File(context.getFilesDir(), "crash");
        // The file name embeds the creation time, for example a timestamp of 1000 gives
        // "error.1000.report", which matches the prefix and suffix filter in findNextReport.
        file = new File(cacheDir, "error." + timestamp + ".report");
        if (!cacheDir.exists()) cacheDir.mkdirs();

        // If a file with the same timestamp already exists, nothing is written and the earlier
        // content is kept.
        if (!file.exists()) {
            try {
                file.createNewFile();
                try (FileWriter fileWriter = new FileWriter(file)) {
                    fileWriter.write(message.toString());
                    fileWriter.flush();
                }
            } catch (IOException e) {
                Log.e("ErrorReport", "Save log file error", e);
            }
        }
    }

    /**
     * Needs a file, so a report made from JSON must be saved first; otherwise the upload is
     * skipped with a log entry.
     */
    public void report() {
        if (file == null) {
            Log.e("ErrorReport", "file is null,ingore upload");
            return;
        }

        try {
            HttpRequest request = HttpRequest.post(uploadURL);
            request.acceptCharset(CHARSET);
            final String filename = file.getName();
            String extension = "report";
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String contentType = mime.getMimeTypeFromExtension(extension);
            request.part("file", filename, contentType, file);
            // Reading the response code is what sends the request, so the part added above must be
            // set before this call.
            int code = request.code();
            String body = request.body(CHARSET);

            // Any status outside 200 to 299 keeps the file so the upload can be retried.
            if (code < 200 || code >= 300) {
                Log.e("ErrorReport", "upload file file,code:" + code + ";message:" + body);
            } else {
                Log.i("ErrorReport", "upload file success");
                file.delete();
            }

        } catch (HttpRequest.HttpRequestException exception) {
            if (exception.getCause() instanceof UnknownHostException) {
                Log.e("ErrorReport", "The host could not be resolved");
            } else if (exception.getCause() instanceof SSLHandshakeException) {
                Log.e("ErrorReport", "SSL handshake failed");
            } else {
                Log.e("ErrorReport", "There was an error with the request");
            }
        }
    }

    /**
     * Returns the first matching file that is readable and writable, in the order listFiles gives
     * them, or null when the directory is missing or nothing matches.
     */
    public static ErrorReport findNextReport(Context context) {
        File crashDir = new File(context.getFilesDir(), "crash");
        if (crashDir.exists()) {
            File[] files = crashDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("error") && filename.endsWith("report");
                }
            });
            for (File f : files) {
                if (f.exists() && f.canRead() && f.canWrite()) {
                    return new ErrorReport(f);
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
