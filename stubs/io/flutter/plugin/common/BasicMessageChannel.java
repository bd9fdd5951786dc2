// Stand-in for the Flutter engine's BasicMessageChannel: a named channel on a BinaryMessenger whose
// messages and replies pass through a MessageCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class BasicMessageChannel<T> {
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message, final Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null
                : new BinaryMessenger.BinaryReply() {
                    @Override
                    public void reply(ByteBuffer reply) {
                        callback.reply(codec.decodeMessage(reply));
                    }
                });
    }

    public void setMessageHandler(final MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : new BinaryMessenger.BinaryMessageHandler() {
                    @Override
                    public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
                        // If a handler throws, the exception reaches the sender's send call in
                        // this stub, while Flutter's channel catches it, logs it and replies null.
                        handler.onMessage(codec.decodeMessage(message), new Reply<T>() {
                            @Override
                            public void reply(T answer) {
                                reply.reply(codec.encodeMessage(answer));
                            }
                        });
                    }
                });
    }
}
