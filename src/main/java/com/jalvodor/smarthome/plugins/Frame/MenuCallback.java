/*
 * Listener through which a menu reports item events by key, event type and a data map.
 */
package com.jalvodor.smarthome.plugins.Frame;

import java.util.Map;

public interface MenuCallback {
    void reportItemEvent(String key, String eventType, Map<String, Object> data);
}
