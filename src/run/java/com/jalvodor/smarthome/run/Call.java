package com.jalvodor.smarthome.run;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One page call: the callback context the plug-in gets, recording every result the page would receive.
 */
public class Call extends CallbackContext {

    public static class Result {
        public final int status;
        /** JSON text, or the plain string for a string result */
        public final String message;
        public final boolean keep;

        Result(PluginResult r) {
            status = r.getStatus();
            message = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
            keep = r.getKeepCallback();
        }

        public String statusName() {
            return PluginResult.Status.values()[status].name();
        }

        @Override
        public String toString() {
            return statusName() + " " + message + (keep ? " [keep]" : "");
        }
    }

    public final String service;
    public final String action;
    public final List<Result> results = new CopyOnWriteArrayList<>();
    private final AppHost host;

    Call(AppHost host, String service, String action, String callbackId, CordovaWebView webView) {
        super(callbackId, webView);
        this.host = host;
        this.service = service;
        this.action = action;
    }

    @Override
    public void sendPluginResult(PluginResult r) {
        synchronized (this) {
            // after a final result the page receives nothing more (CallbackContext drops it)
            if (!isFinished()) {
                results.add(new Result(r));
            }
            super.sendPluginResult(r);
        }
    }

    /** Lets the app work until n results have arrived or ms have passed; true if they arrived. */
    public boolean await(int n, long ms) {
        return host.waitFor(() -> results.size() >= n, ms);
    }

    public Result last() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }
}
