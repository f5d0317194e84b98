/*
 * Takes a file or text that another app opens or shares with this activity and turns it into a map
 * with fileName and content keys, and relays pomodoro timer commands to PomodoroForegroundService.
 * Intents from onCreate and onNewIntent go through handleIntent, then extractFileData for URIs,
 * then dispatchFileData. On a warm start the map is pushed at once as onFileReceived on the
 * incoming_file channel. On a cold start, or before that channel exists, the map is parked in
 * pendingFile until a getInitialFile call returns and clears it. The pomodoro channel maps
 * startTimer, stopTimer and hasAlarmFired onto service intents and helpers on the service's
 * Companion.
 */
package com.quabevan.ferro_flint;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import unnamed.gc;
import unnamed.ok;
import unnamed.qk;
import unnamed.sk;
import unnamed.tk;
import unnamed.yb;
import unnamed.z0;

public final class MainActivity extends yb {
    /**
     * Stays null until configureFlutterEngine runs; while it is null, dispatchFileData parks data
     * in pendingFile instead of pushing it.
     */
    private tk methodChannel;
    /**
     * Holds at most one undelivered file map, so a newer arrival overwrites an older one;
     * getInitialFile reads it and resets it to null.
     */
    private Map<String, ? extends Object> pendingFile = null;

    private final String CHANNEL = "com.quabevan.ferro_flint/incoming_file";
    // 番茄钟前台服务通道
    private final String POMODORO_CHANNEL = "com.quabevan.ferro_flint/pomodoro_service";

    @Override
    public void configureFlutterEngine(gc flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 1. 文件通道
        methodChannel = new tk(flutterEngine.c.i, CHANNEL);
        // Every call on the file channel goes to handleIncomingFileCall with this activity, so
        // that handler can reach pendingFile.
        methodChannel.b((call, result) -> handleIncomingFileCall(this, call, result));

        // 2. 番茄钟前台服务通道
        tk pomodoroChannel = new tk(flutterEngine.c.i, POMODORO_CHANNEL);
        pomodoroChannel.b((call, result) -> handlePomodoroCall(this, call, result));
    }

    // 文件通道回调
    public static void onIncomingFileCall(MainActivity activity, ok call, qk result) {
        handleIncomingFileCall(activity, call, result);
    }

    /** 番茄钟 MethodChannel 回调 */
    public static void onPomodoroCall(MainActivity activity, ok call, qk result) {
        handlePomodoroCall(activity, call, result);
    }

    /**
     * On a cold start the data is always stored, even when the channel already exists, so it can
     * only be collected through getInitialFile. On a warm start it is sent through a on the
     * channel, with no result callback.
     */
    private final void dispatchFileData(Map<String, ? extends Object> fileData, boolean isColdStart) {
        if (!isColdStart) {
            tk channel = this.methodChannel;
            if (channel != null) {
                channel.a("onFileReceived", fileData, null);
                return;
            }
        }
        this.pendingFile = fileData;
    }

    private final Map<String, Object> extractFileData(Uri uri) {
        try {
            String name;
            if (Intrinsics.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // A provider without the column reports index -1. An empty cursor fails
                        // moveToFirst. Either case leaves name null so the fallbacks below apply.
                        name = (nameIndex != -1 && cursor.moveToFirst()) ? cursor.getString(nameIndex) : null;
                    } catch (Throwable t) {
                        // Closes the cursor with the failure attached and rethrows, so the outer
                        // catch still turns the error into a null result.
                        CloseableKt.closeFinally(cursor, t);
                        throw t;
                    }
                    cursor.close();
                } else {
                    name = null;
                }
            } else {
                name = null;
            }

            if (name == null || StringsKt.isBlank(name)) {
                name = uri.getLastPathSegment();
            }
            if (name == null || StringsKt.isBlank(name)) {
                // Last resort: Note_ followed by the current epoch milliseconds and .md, so the
                // map always has a non-blank name.
                name = "Note_" + System.currentTimeMillis() + ".md";
            }

            String content = "";
            // A null stream leaves content as the empty string, so the name is still delivered.
            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, Charsets.UTF_8),
                        ConstantsKt.DEFAULT_BUFFER_SIZE);
                try {
                    StringWriter writer = new StringWriter();
                    char[] buffer = new char[ConstantsKt.DEFAULT_BUFFER_SIZE];
                    int n;
                    // read returns -1 only at end of stream, so the loop copies every chunk,
                    // whatever its size.
                    while ((n = reader.read(buffer)) >= 0) {
                        writer.write(buffer, 0, n);
                    }
                    content = writer.toString();
                } catch (Throwable t) {
                    CloseableKt.closeFinally(reader, t);
                    throw t;
                }
                reader.close();
            }

            // These two keys are the same ones the shared-text branch of handleIntent builds.
            return MapsKt.mapOf(new Pair("fileName", name), new Pair("content", content));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ACTION_VIEW uses the intent's data URI. ACTION_SEND prefers an EXTRA_STREAM URI and falls
     * back to non-blank EXTRA_TEXT. Any other action, or a missing URI and text, delivers nothing.
     * Errors are printed and swallowed.
     */
    private final void handleIntent(Intent intent, boolean isColdStart) {
        if (intent == null) return;
        try {
            String action = intent.getAction();
            if (action == null) return;

            Uri fileUri = null;
            if (action.equals(Intent.ACTION_VIEW)) {
                fileUri = intent.getData();
            } else if (action.equals(Intent.ACTION_SEND)) {
                Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (parcelable instanceof Uri) fileUri = (Uri) parcelable;

                if (fileUri == null) {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null && !StringsKt.isBlank(text)) {
                        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                        // Shared text becomes a markdown note. A missing subject gives
                        // SharedNote.md, Ideas gives Ideas.md, and Plan.MD is kept as is because
                        // the suffix check ignores case.
                        if (subject == null) subject = "SharedNote";
                        if (!StringsKt.endsWith(subject, ".md", true)) {
                            subject = subject + ".md";
                        }
                        Map<String, Object> fileData = MapsKt.mapOf(
                                new Pair("fileName", subject),
                                new Pair("content", text)
                        );
                        dispatchFileData(fileData, isColdStart);
                        return;
                    }
                }
            }

            if (fileUri != null) {
                Map<String, Object> fileData = extractFileData(fileUri);
                if (fileData != null) dispatchFileData(fileData, isColdStart);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch intent is treated as a cold start, so its data waits in pendingFile.
        handleIntent(this.getIntent(), true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this newer one rather than the
        // launch intent.
        this.setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Missing arguments fall back to defaults: target end time 0, the service's default alarm id,
     * and built-in titles and bodies.
     */
    private static final void handlePomodoroCall(MainActivity activity, ok call, sk result) {
        switch (call.a) {
            case "startTimer": {
                try {
                    // Casting to Number lets longValue work whether the argument arrives boxed as
                    // Integer or Long.
                    Number targetNum = (Number) call.a("targetEndTimeMs");
                    long targetEndMs = targetNum != null ? targetNum.longValue() : 0L;
                    Number alarmNum = (Number) call.a("alarmId");
                    // The default alarm id is the service's own, which PomodoroAlarmReceiver uses
                    // too.
                    int alarmId = alarmNum != null
                            ? alarmNum.intValue()
                            : PomodoroForegroundService.DEFAULT_ALARM_NOTIFICATION_ID;
                    String title = (String) call.a("alarmTitle");
                    if (title == null) title = "番茄钟 - 时间到！";
                    String body = (String) call.a("alarmBody");
                    if (body == null) body = "番茄钟专注已完成！该休息一下了。";
                    String runningTitle = (String) call.a("runningTitle");
                    if (runningTitle == null) runningTitle = "番茄钟";
                    String runningBody = (String) call.a("runningBody");
                    if (runningBody == null) runningBody = "正在专注中...";

                    Intent startIntent = new Intent(activity, PomodoroForegroundService.class);
                    startIntent.setAction(PomodoroForegroundService.ACTION_START);
                    startIntent.putExtra(PomodoroForegroundService.EXTRA_TARGET_END_MS, targetEndMs);
                    startIntent.putExtra(PomodoroForegroundService.EXTRA_ALARM_ID, alarmId);
                    startIntent.putExtra(PomodoroForegroundService.EXTRA_ALARM_TITLE, title);
                    startIntent.putExtra(PomodoroForegroundService.EXTRA_ALARM_BODY, body);
                    startIntent.putExtra(PomodoroForegroundService.EXTRA_RUNNING_TITLE, runningTitle);
                    startIntent.putExtra(PomodoroForegroundService.EXTRA_RUNNING_BODY, runningBody);

                    // API 26 and above start the service through z0.l; older releases use
                    // startService directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        z0.l(activity, startIntent);
                    } else {
                        activity.startService(startIntent);
                    }
                    // true only means the start request was issued. Failures reach the caller as a
                    // START_FGS_FAILED error that carries the exception message.
                    result.success(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                    result.error("START_FGS_FAILED", e.getMessage(), null);
                }
                break;
            }

            case "stopTimer": {
                try {
                    Number alarmNum = (Number) call.a("alarmId");
                    int alarmId = alarmNum != null
                            ? alarmNum.intValue()
                            : PomodoroForegroundService.DEFAULT_ALARM_NOTIFICATION_ID;
                    // The backup alarm for this id is cancelled before the service is stopped.
                    // Failures come back as false rather than as an error.
                    PomodoroForegroundService.Companion.cancelBackupAlarm(activity, alarmId);
                    Intent stopIntent = new Intent(activity, PomodoroForegroundService.class);
                    activity.stopService(stopIntent);
                    result.success(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            }

            case "hasAlarmFired": {
                try {
                    Number targetNum = (Number) call.a("targetEndTimeMs");
                    long targetEndMs = targetNum != null ? targetNum.longValue() : 0L;
                    Number alarmNum = (Number) call.a("alarmId");
                    int alarmId = alarmNum != null
                            ? alarmNum.intValue()
                            : PomodoroForegroundService.DEFAULT_ALARM_NOTIFICATION_ID;
                    // Any exception, including a bad argument type, is reported as false without
                    // being printed.
                    boolean fired = PomodoroForegroundService.Companion.hasAlarmFiredFor(activity, alarmId, targetEndMs);
                    result.success(fired);
                } catch (Throwable e) {
                    result.success(false);
                }
                break;
            }

            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * getInitialFile returns the pending map, or null if there is none, and clears it, so a second
     * call returns null until new data is parked.
     */
    private static final void handleIncomingFileCall(MainActivity activity, ok call, sk result) {
        if (call.a.equals("getInitialFile")) {
            result.success(activity.pendingFile);
            activity.pendingFile = null;
        } else {
            result.notImplemented();
        }
    }
}
