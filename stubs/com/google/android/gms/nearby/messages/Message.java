// Stand-in for Nearby Messages (play-services-nearby is not served): a published message.
package com.google.android.gms.nearby.messages;

/**
 * Equality here is object identity, unlike Nearby, whose messages compare by content.
 */
public class Message {
    private final byte[] content;

    public Message(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
