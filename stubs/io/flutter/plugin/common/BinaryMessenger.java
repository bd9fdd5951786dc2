// Stand-in for the Flutter engine's BinaryMessenger: an in-memory router. send() hands the message
// to the handler set for that channel, on the sending thread, and that handler's reply goes back to
// the sender's callback. Both directions use the same router: the platform side sets handlers for
// its host API channels, and whoever plays Dart sets handlers for the Flutter API channels.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    public interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    /** A null handler removes the channel's handler. */
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** With no handler on the channel the callback gets a null reply, as when nobody listens. */
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        BinaryReply reply = callback != null ? callback : new BinaryReply() {
            @Override
            public void reply(ByteBuffer ignored) {
            }
        };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
