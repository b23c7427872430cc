/*
 * Process-wide entry to the in-memory publish/subscribe store: a synchronized lazily created
 * singleton owns one SuberCollection and forwards each call to it. Subscribing returns a string id
 * that unSubscri needs later together with the same channel name.
 */
package com.jalvodor.smarthome.subpub;

import java.util.Map;

public class Pub2SubSys {

    private static Pub2SubSys _ins = null;

    public static synchronized Pub2SubSys getInstance() {
        if (_ins == null) _ins = new Pub2SubSys();
        return _ins;
    }

    private SuberCollection system;

    private Pub2SubSys() {
        system = new SuberCollection();
    }

    /**
     * The new listener receives the channel's stored data with type ALL before this returns.
     */
    public String subscri(String channel, SubLitener caller) {
        return this.system.subscri(channel, caller).getId();
    }

    public void publish(String channel, Map<String, Object> message) {
        system.publish(channel, message);
    }

    public void unSubscri(String channel, String id) {
        system.unSubscri(channel, id);
    }
}
