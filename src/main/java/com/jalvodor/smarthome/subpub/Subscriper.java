/*
 * One registration on a channel: a random UUID id, the channel name (or "default" when null), and
 * a listener that is called only while it reports itself active.
 */
package com.jalvodor.smarthome.subpub;

import java.util.Map;
import java.util.UUID;

public class Subscriper {


    public static final String DEFAULT = "default";

    private String id;
    private String channel;
    private SubLitener caller;

    public Subscriper(SubLitener caller, String channel) {
        this.caller = caller;
        this.id = UUID.randomUUID().toString();
        if (channel != null) {
            this.channel = channel;
        } else {
            this.channel = DEFAULT;
        }
    }

    public void notifyMessage(Map obj,
                              SubLitener.Type type) {
        // Inactive listeners are skipped silently, so a message can be dropped before the channel
        // prunes this subscriber.
        if (isActive()) {
            caller.onReceiveMessage(obj, type, this.channel);
        }
    }

    public boolean isActive() {
        // A null listener counts as inactive, so the owning channel drops this subscriber at its
        // next prune.
        return caller == null ? false : caller.isActive();
    }

    public String getId() {
        return id;
    }

    public String getChannel() {
        return this.channel;
    }
}
