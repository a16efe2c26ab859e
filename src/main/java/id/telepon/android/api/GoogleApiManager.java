/*
 * Hands out a random token per caller and keeps, under that token, the caller's connection
 * callbacks and a connected flag. connect sets the flag and reports onConnected later on the main
 * thread; disconnect and destroy clear it. Each publish, subscribe or undo first reports SUCCESS
 * or API_NOT_CONNECTED to its ResultCallback, then acts only when the token's client is connected.
 * Callers must therefore call init and then connect before the other methods succeed.
 */
package id.telepon.android.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one Nearby client per token. A client reports to its callbacks; publish, subscribe and
 * their undo work only while it is connected.
 */
@Singleton
public class GoogleApiManager {

    private static class Client {
        final GoogleApiClient.ConnectionCallbacks callbacks;
        boolean connected;

        Client(GoogleApiClient.ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }
    }

    private final Map<String, Client> clients = new HashMap<>();
    /**
     * Bound to the main looper, so onConnected runs on the main thread whoever calls connect.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String init(Activity activity, GoogleApiClient.ConnectionCallbacks callbacks,
                       GoogleApiClient.OnConnectionFailedListener failedListener) {
        // A random UUID keeps tokens distinct across init calls.
        String token = UUID.randomUUID().toString();
        clients.put(token, new Client(callbacks));
        return token;
    }

    public void connect(String token) {
        final Client client = clients.get(token);
        // A repeated connect while connected, or an unknown token, does nothing.
        if (client != null && !client.connected) {
            client.connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs, so a disconnect in between suppresses
                    // onConnected. onConnected receives null for its bundle.
                    if (client.connected) {
                        client.callbacks.onConnected(null);
                    }
                }
            });
        }
    }

    public void disconnect(String token) {
        Client client = clients.get(token);
        // An unknown or destroyed token is ignored.
        if (client != null) {
            client.connected = false;
        }
    }

    public void destroy(String token) {
        disconnect(token);
        clients.remove(token);
    }

    /**
     * Reports the outcome before returning, so the callback fires exactly once, even for an
     * unknown token. Returns null when the client is not connected.
     */
    private Client connected(String token, ResultCallback<Status> callback) {
        Client client = clients.get(token);
        boolean ok = client != null && client.connected;
        callback.onResult(new Status(ok ? CommonStatusCodes.SUCCESS : CommonStatusCodes.API_NOT_CONNECTED));
        return ok ? client : null;
    }

    public void getPermissionStatus(String token, ResultCallback<Status> callback) {
        connected(token, callback);
    }

    public Message publish(String token, byte[] data, ResultCallback<Status> callback) {
        Message message = new Message(data);
        Client client = connected(token, callback);
        if (client != null) {
            Messages.publish(client, message);
        }
        // The message is returned even when nothing was published, so the caller can hold it for a
        // later unpublish.
        return message;
    }

    public void unpublish(String token, Message message, ResultCallback<Status> callback) {
        Client client = connected(token, callback);
        if (client != null) {
            Messages.unpublish(client, message);
        }
    }

    public void subscribe(String token, MessageListener listener, ResultCallback<Status> callback) {
        Client client = connected(token, callback);
        if (client != null) {
            Messages.subscribe(client, listener);
        }
    }

    public void unsubscribe(String token, MessageListener listener, ResultCallback<Status> callback) {
        Client client = connected(token, callback);
        if (client != null) {
            Messages.unsubscribe(client, listener);
        }
    }
}
