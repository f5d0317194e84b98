package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Flutter engine (a host, not rebuilt here): it runs no Dart. Its messenger joins
 * the app's method channels to whoever plays Dart's side, the example or a test.
 */
public final class gc {
    /** The Dart executor. */
    public final DartExecutor c = new DartExecutor();

    public static final class DartExecutor {
        /** The binary messenger. */
        public final Messenger i = new Messenger();
    }

    public static final class Messenger {
        /** The app's handler for each channel, by the channel's name. */
        final Map<String, BiConsumer<ok, sk>> handlers = new HashMap<>();
        private DartSide dartSide;

        /** Dart's side: what receives the calls that the app sends to Dart. */
        public interface DartSide {
            void onCall(String channel, ok call, sk callback);
        }

        /** Sets who plays Dart's side. Without one, calls the app sends to Dart go nowhere. */
        public void setDartSide(DartSide dartSide) {
            this.dartSide = dartSide;
        }

        /** Dart's side calls a method on a channel; the app answers through result. */
        public void callFromDart(String channel, String method, Object arguments, sk result) {
            // The handler runs and answers inside callFromDart, so the answer is ready when it
            // returns. With the Flutter engine, a call from Dart is answered asynchronously
            // through a Future.
            BiConsumer<ok, sk> handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.accept(new ok(method, arguments), result);
            }
        }

        void toDart(String channel, ok call, sk callback) {
            if (dartSide != null) {
                dartSide.onCall(channel, call, callback);
            } else if (callback != null) {
                callback.notImplemented();
            }
        }
    }
}
