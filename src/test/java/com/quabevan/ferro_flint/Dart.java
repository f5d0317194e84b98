/*
 * Lets a test act as the app's Dart code: it takes the messenger from the activity's Flutter
 * engine and registers itself as the receiver of calls the app sends to Dart. Tests call the app's
 * channel handlers through call and read the answer at once. Calls the app pushes are kept in
 * received, and their callbacks are never answered.
 */
package com.quabevan.ferro_flint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.gc;
import unnamed.ok;
import unnamed.sk;

/** Plays Dart's side of MainActivity's method channels through the Flutter stand-in. */
final class Dart implements gc.Messenger.DartSide {
    static final String FILES = "com.quabevan.ferro_flint/incoming_file";
    static final String POMODORO = "com.quabevan.ferro_flint/pomodoro_service";

    /** The calls MainActivity sent to Dart, oldest first. */
    final List<ok> received = new ArrayList<>();
    private final gc.Messenger messenger;

    Dart(MainActivity activity) {
        messenger = activity.getFlutterEngine().c.i;
        messenger.setDartSide(this);
    }

    /** Calls a method; answers its value, "error CODE" or "notImplemented". */
    Object call(String channel, String method, Map<String, ?> arguments) {
        // A one-element array lets the anonymous result write the answer. "no answer" stays if the
        // handler replies later or never, because the value is read as soon as callFromDart
        // returns.
        final Object[] answer = {"no answer"};
        messenger.callFromDart(channel, method, arguments, new sk() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    @Override
    public void onCall(String channel, ok call, sk callback) {
        received.add(call);
    }
}
