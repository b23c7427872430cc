/*
 * Keeps, for each channel name, its subscribers and a merged map of everything published there.
 * genChannelInfo creates a channel on first use, so subscribing, publishing or unsubscribing on an
 * unknown name all create it. Publishing merges the message into the stored data and pushes just
 * the message to subscribers, while a new subscriber first receives the full stored data. Inactive
 * subscribers are pruned before publish, subscribe, removal and lookup.
 */
package com.jalvodor.smarthome.subpub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SuberCollection {

    class ChannelInfo {

        private String channel;
        private Map<String, Subscriper> clients;
        private Map<String, Object> datas;

        public ChannelInfo(String channel) {
            this.channel = channel;
            this.clients = new HashMap<String, Subscriper>();
            this.datas = new HashMap<String, Object>();
        }

        /**
         * A null message is ignored. Later keys overwrite: stored {a:1, c:5} plus message {a:2}
         * leaves {a:2, c:5}, and subscribers receive only {a:2}. The identity check skips the
         * merge when the stored map itself is passed in.
         */
        public synchronized void publish(Map<String, Object> message) {
            valid();
            if (message != null) {
                if (message != datas)
                    datas.putAll(message);
                for (Subscriper client : clients.values()) {
                    client.notifyMessage(message, SubLitener.Type.SYC);
                }
            }
        }

        public boolean hasClient(String id) {
            if (clients.containsKey(id))
                return true;
            return false;
        }

        public synchronized Subscriper genClient(SubLitener listener) {
            valid();
            Subscriper client = new Subscriper(listener, channel);
            // The listener gets the live stored map, not a copy, before it is registered, so it
            // sees the current state even if nothing is published afterwards.
            client.notifyMessage(getDatas(), SubLitener.Type.ALL);
            clients.put(client.getId(), client);
            return client;
        }

        public synchronized void removeClient(String id) {
            valid();
            if (hasClient(id)) {
                clients.remove(id);
            }
        }

        public Subscriper getClient(String id) {
            valid();
            // Returns null for an unknown id or one just pruned as inactive.
            return hasClient(id) ? clients.get(id) : null;
        }

        // Drops clients that are missing or no longer active.
        private synchronized void valid() {
            // Removing through the iterator avoids a ConcurrentModificationException while entries
            // are dropped during the loop.
            Iterator<Map.Entry<String, Subscriper>> iterator = clients.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Subscriper> entry = iterator.next();
                if (entry.getValue() == null || !entry.getValue().isActive())
                    iterator.remove();
            }
        }

        public Map<String, Object> getDatas() {
            if (datas == null)
                datas = new HashMap<String, Object>();
            return datas;
        }
    }

    private Map<String, ChannelInfo> channels;

    public SuberCollection() {
        this.channels = new HashMap<String, ChannelInfo>();
    }

    public Subscriper subscri(String channelName, SubLitener caller) {
        ChannelInfo channel = genChannelInfo(channelName);
        return channel.genClient(caller);
    }

    public void unSubscri(String channelName, String id) {
        ChannelInfo channel = genChannelInfo(channelName);
        channel.removeClient(id);
    }

    public void publish(String channelName, Map<String, Object> message) {
        ChannelInfo channel = genChannelInfo(channelName);
        channel.publish(message);
    }

    /**
     * Synchronized so two first-time callers for the same name share one ChannelInfo; an existing
     * entry is returned and re-put unchanged.
     */
    public synchronized ChannelInfo genChannelInfo(String channelName) {
        if (channels == null)
            channels = new HashMap<String, ChannelInfo>();
        ChannelInfo channel = channels.get(channelName);
        if (channel == null)
            channel = new ChannelInfo(channelName);
        channels.put(channelName, channel);
        return channel;
    }

}
