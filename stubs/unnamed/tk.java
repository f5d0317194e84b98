package unnamed;

import java.util.function.BiConsumer;

/**
 * Stand-in for the Flutter engine's MethodChannel (the engine is a host, not rebuilt here): a named
 * channel on the engine's messenger.
 */
public final class tk {
    private final gc.Messenger messenger;
    private final String name;

    public tk(gc.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sends a call to Dart's side; the callback, when given, gets its answer. */
    public void a(String method, Object arguments, sk callback) {
        // Passes the call unencoded, unlike Flutter's MethodChannel, which encodes it with its
        // codec.
        messenger.toDart(name, new ok(method, arguments), callback);
    }

    /** Sets the handler for the calls that Dart's side makes on this channel. */
    public void b(BiConsumer<ok, sk> handler) {
        messenger.handlers.put(name, handler);
    }
}
