/*
 * Callback contract for in-memory channel subscribers: Type marks whether a delivery holds the
 * channel's whole stored data (ALL) or just a published update (SYC), and isActive lets the store
 * drop a listener.
 */
package com.jalvodor.smarthome.subpub;

import java.util.Map;

public interface SubLitener {

    enum Type {
        ALL("all"), SYC("syc"), ADD("add");

        private String val;

        Type(String v) {
            val = v;
        }

        /**
         * Returns the lower-case tag given to the constant, e.g. "syc" for SYC.
         */
        public String toString() {
            return val;
        }
    }

    void onReceiveMessage(Map message, Type type, String channel);

    boolean isActive();
}
