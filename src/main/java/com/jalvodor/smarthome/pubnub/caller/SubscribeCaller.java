/*
 * Sits between the PubNub client and the app: each of the three callbacks reads the listener field
 * once and passes its event on, so setListener can swap or clear the target at any time.
 */
package com.jalvodor.smarthome.pubnub.caller;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

/**
 * The one PubNub listener. It forwards each event to the current WKSubscribeCaller; with no
 * target set, events are dropped.
 */
public class SubscribeCaller extends SubscribeCallback {

    private WKSubscribeCaller listener;

    /**
     * Passing null stops forwarding, and a new listener replaces the previous one.
     */
    public void setListener(WKSubscribeCaller listener) {
        this.listener = listener;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        // The local copy keeps the null check and the call on the same reference, even if
        // setListener changes the field in between.
        WKSubscribeCaller target = listener;
        if (target != null) target.callStatus(status);
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {
        WKSubscribeCaller target = listener;
        if (target != null) target.callMessage(message);
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        WKSubscribeCaller target = listener;
        if (target != null) target.callPresence(presence);
    }
}
