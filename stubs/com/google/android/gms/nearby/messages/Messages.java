// Stand-in for Nearby Messages (play-services-nearby is not served; no radio can be had here): it
// carries messages between the clients of this process. A subscriber finds every message that
// another client publishes, those published before it subscribed included, until it is unpublished.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static methods that return nothing, where Nearby's Messages is an interface called through a
 * GoogleApiClient and returning a PendingResult.
 */
public class Messages {
    private static final Map<Message, Object> published = new LinkedHashMap<>();
    private static final Map<MessageListener, Object> subscribers = new LinkedHashMap<>();

    public static void publish(Object client, Message message) {
        List<MessageListener> found = new ArrayList<>();
        synchronized (Messages.class) {
            published.put(message, client);
            for (Map.Entry<MessageListener, Object> e : subscribers.entrySet()) {
                if (e.getValue() != client) {
                    found.add(e.getKey());
                }
            }
        }
        for (MessageListener listener : found) {
            listener.onFound(message);
        }
    }

    public static void unpublish(Object client, Message message) {
        List<MessageListener> lost = new ArrayList<>();
        synchronized (Messages.class) {
            if (published.remove(message) == null) {
                return;
            }
            for (Map.Entry<MessageListener, Object> e : subscribers.entrySet()) {
                if (e.getValue() != client) {
                    lost.add(e.getKey());
                }
            }
        }
        for (MessageListener listener : lost) {
            listener.onLost(message);
        }
    }

    public static void subscribe(Object client, MessageListener listener) {
        List<Message> found = new ArrayList<>();
        synchronized (Messages.class) {
            subscribers.put(listener, client);
            for (Map.Entry<Message, Object> e : published.entrySet()) {
                if (e.getValue() != client) {
                    found.add(e.getKey());
                }
            }
        }
        for (Message message : found) {
            listener.onFound(message);
        }
    }

    public static synchronized void unsubscribe(Object client, MessageListener listener) {
        subscribers.remove(listener);
    }
}
