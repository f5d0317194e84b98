/*
 * Runs the app once under Robolectric, with the steps chosen by system properties. run builds the
 * launch intent, starts MainActivity and attaches Dart. It then asks for the initial file,
 * delivers a second file and runs the pomodoro timer, each step only when its property is set. ask
 * prints calls in the Dart-to-app direction and printReceived prints calls in the app-to-Dart
 * direction. printedCalls and shown persist between calls, so each received call and each
 * notification change is printed once. Dart is attached right after setup and before any later
 * intent, so the calls the app pushes are recorded.
 */
package com.quabevan.ferro_flint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.ok;

/**
 * Starts the app as Android does, with an intent made from the -D properties (see README), and
 * plays the hosts' part: Android's (the service MainActivity starts, a second intent while the app
 * runs, the main looper as time passes) and Dart's (the channel calls). It prints every answer Dart
 * gets, every call Dart receives and every notification posted or removed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Map<Integer, String> shown = new TreeMap<>();
    private Dart dart;
    private int printedCalls;

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // Only the first property present among open, send and share is used. With none of them,
        // the app starts with a plain ACTION_MAIN.
        if (System.getProperty("open") != null) {
            launch = new Intent(Intent.ACTION_VIEW, file("open"));
        } else if (System.getProperty("send") != null) {
            launch = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("send"));
        } else if (System.getProperty("share") != null) {
            // If subject is not set, getProperty gives null and the subject extra is put as null.
            launch = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, System.getProperty("share"))
                    .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("subject"));
        }
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        dart = new Dart(app.get());
        // The initial file is asked for twice, so the output shows what a second request answers.
        // A plain launch skips this.
        if (!Intent.ACTION_MAIN.equals(launch.getAction())) {
            ask(Dart.FILES, "getInitialFile", null);
            ask(Dart.FILES, "getInitialFile", null);
        }
        if (System.getProperty("next") != null) {
            // The activity is already running, so this reaches it as a new intent rather than a
            // launch.
            app.newIntent(new Intent(Intent.ACTION_VIEW, file("next")));
            printReceived();
        }
        if (System.getProperty("timer") != null) {
            runTimer(Long.parseLong(System.getProperty("timer")));
        }
    }

    private static Uri file(String property) {
        // A relative path is resolved against the working directory, so the file URI is always
        // absolute.
        return Uri.fromFile(new File(System.getProperty(property)).getAbsoluteFile());
    }

    private void ask(String channel, String method, Map<String, Object> arguments) {
        System.out.println("Dart called " + method + (arguments == null ? "" : " " + arguments) + " -> "
                + dart.call(channel, method, arguments));
    }

    private void printReceived() {
        // The loop starts at printedCalls, so calls printed by an earlier pass are not printed
        // again.
        for (; printedCalls < dart.received.size(); printedCalls++) {
            ok call = dart.received.get(printedCalls);
            // call.a is the method name. Missing arguments print as null.
            System.out.println("Dart received " + call.a + " {fileName=" + call.a("fileName")
                    + ", content=" + call.a("content") + "}");
        }
    }

    private void runTimer(long seconds) throws InterruptedException {
        // For timer=3 the target is the current epoch time plus 3000 ms, passed as a long.
        long target = System.currentTimeMillis() + seconds * 1_000L;
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("targetEndTimeMs", target);
        if (System.getProperty("title") != null) arguments.put("alarmTitle", System.getProperty("title"));
        if (System.getProperty("body") != null) arguments.put("alarmBody", System.getProperty("body"));
        ask(Dart.POMODORO, "startTimer", arguments);

        ServiceController<PomodoroForegroundService> service = Robolectric.buildService(
                PomodoroForegroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        service.create().startCommand(0, 1);
        String stop = System.getProperty("stop");
        // Without stop, stopAt is Long.MAX_VALUE and stopTimer is never sent. With stop=2 it is
        // sent about two seconds after the service started.
        long stopAt = stop == null ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(stop) * 1_000L;
        // The loop ends when the service stops itself, or at the latest five seconds past the
        // target, so a service that never stops cannot hang the run.
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < target + 5_000L) {
            printNotifications();
            if (System.currentTimeMillis() >= stopAt) {
                ask(Dart.POMODORO, "stopTimer", Map.of());
                // The service is destroyed only when stopTimer actually asked Android to stop it,
                // doing what Android would then do.
                if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) service.destroy();
                break;
            }
            Thread.sleep(100L);
            // Runs the tasks queued on the main looper between sleeps, because they do not run
            // while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        printNotifications();
        // Asked last with the same target, so the answer tells whether the completion alarm was
        // recorded for this run.
        ask(Dart.POMODORO, "hasAlarmFired", Map.of("targetEndTimeMs", target));
    }

    /** Prints the notifications posted, changed or removed since the last call. */
    private void printNotifications() {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A notification is reduced to its channel, title and text, so a change in any of them
            // prints as a new post.
            now.put(posted.getId(), "[" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            // shown.get gives null for a new id, and a new id never equals null, so new ids also
            // print as posted.
            if (!entry.getValue().equals(shown.get(entry.getKey()))) {
                System.out.println("notification #" + entry.getKey() + " posted " + entry.getValue());
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) System.out.println("notification #" + id + " removed");
        }
        // shown is replaced only after both comparisons, so removals are judged against the
        // previous pass.
        shown.clear();
        shown.putAll(now);
    }
}
