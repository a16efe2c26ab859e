// Stand-in for Nearby Messages (play-services-nearby is not served): told of messages found nearby.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
