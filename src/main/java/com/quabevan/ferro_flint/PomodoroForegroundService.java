/*
 * Runs a countdown to an absolute wall-clock target as an Android foreground service, so it keeps
 * going while the app is in the background or the screen is locked. onStartCommand stores the
 * target and texts in fields and shows an ongoing notification. If time remains, it takes a
 * partial wake lock, schedules an AlarmManager backup broadcast to PomodoroAlarmReceiver and
 * starts a one-second ticker that redraws that notification. When the ticker sees the target has
 * passed, it posts completion to the main thread, which removes the ongoing notification, rings
 * the alarm through Companion and stops the service. Companion keeps the last fired id and target
 * pair in SharedPreferences, so repeat calls for the same pair are skipped.
 */
package com.quabevan.ferro_flint;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.ol;
import unnamed.om;
import unnamed.pl;

/**
 * PomodoroForegroundService
 *
 * 在 App 切到后台 / 进入锁屏后仍然能完成倒计时。
 *
 * 机制：
 *   1) 运行期间持有 PARTIAL_WAKE_LOCK 防止 CPU 休眠。
 *   2) 使用 AlarmManager.setAlarmClock() 作为兜底唤醒。
 *   3) 前台服务通知每秒更新剩余时间（ongoing 模式）。
 *   4) 倒计时归零后通过独立的 ALARM_CHANNEL_ID 高优先级通知响铃。
 *   5) 异常（SecurityException/POST_NOTIFICATIONS 被拒等）都被捕获并记录到 Logcat。
 */
public final class PomodoroForegroundService extends Service {

    /**
     * onStartCommand matches only ACTION_STOP; any other action, including none, is handled as a
     * start.
     */
    public static final String ACTION_START = "com.quabevan.ferro_flint.action.START_POMODORO";
    public static final String ACTION_STOP = "com.quabevan.ferro_flint.action.STOP_POMODORO";

    /**
     * These keys are shared by the start intent and the backup broadcast built in
     * buildBackupAlarmPendingIntent. The target value is epoch milliseconds, compared directly
     * with System.currentTimeMillis().
     */
    public static final String EXTRA_TARGET_END_MS = "target_end_ms";
    public static final String EXTRA_ALARM_ID = "alarm_id";
    public static final String EXTRA_ALARM_TITLE = "alarm_title";
    public static final String EXTRA_ALARM_BODY = "alarm_body";
    /**
     * The running texts feed the ongoing countdown notification; the alarm texts feed the
     * completion notification.
     */
    public static final String EXTRA_RUNNING_TITLE = "running_title";
    public static final String EXTRA_RUNNING_BODY = "running_body";

    /** 前台服务 ongoing 通知 ID */
    public static final int ONGOING_NOTIFICATION_ID = 887;

    /** 倒计时完成闹钟通知默认 ID */
    public static final int DEFAULT_ALARM_NOTIFICATION_ID = 888;

    /** 兜底唤醒闹钟广播 Action */
    private static final String ACTION_POMODORO_ALARM_FIRED =
            "com.quabevan.ferro_flint.action.POMODORO_ALARM_FIRED";

    /** 倒计时运行中通知渠道 */
    public static final String RUNNING_CHANNEL_ID = "ferroflint_timer_running";
    /** 倒计时完成闹钟独立高优渠道 */
    public static final String ALARM_CHANNEL_ID = "ferroflint_timer_alarms_v3";

    /** SharedPreferences key：标记最近一次已触发的闹钟目标时间，防止重复响铃 */
    private static final String PREFS_NAME = "ferro_pomodoro_native_alarm";
    /**
     * The two keys hold one pair only. Every fire overwrites both, so only the most recent alarm
     * is remembered.
     */
    private static final String KEY_LAST_FIRED_TARGET = "last_fired_target_ms";
    private static final String KEY_LAST_FIRED_ALARM_ID = "last_fired_alarm_id";

    private static final String TAG = "PomodoroFgService";

    /**
     * Used to move completion from the scheduler thread back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by each start and read by the ticker thread and by onTimerCompleted. A new start
     * overwrites them, so the service tracks a single countdown at a time.
     */
    private long activeTargetEndMs;
    private int activeAlarmId = DEFAULT_ALARM_NOTIFICATION_ID;
    private String activeAlarmTitle = "";
    private String activeAlarmBody = "";
    private String activeRunningTitle = "番茄钟";
    private String activeRunningBody = "正在专注中...";

    /**
     * Both are owned by startTicker and stopTicker, and both are null whenever no ticker runs.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> tickFuture;

    /**
     * Held only while a countdown runs, as a timed, non-reference-counted lock.
     */
    private PowerManager.WakeLock runningWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // The ticker is stopped before the lock is released, so no tick runs after teardown.
        stopTicker();
        releaseRunningWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so it falls through to the start path with a target
        // of 0.
        final String action = intent == null ? null : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            // When the stop intent carries no id, the id of the running countdown is used.
            final int stoppedAlarmId = intent.getIntExtra(EXTRA_ALARM_ID, activeAlarmId);
            // The backup alarm is cancelled so the stopped countdown cannot ring later through
            // AlarmManager.
            Companion.cancelBackupAlarm(this, stoppedAlarmId);
            stopSelfCleanly();
            return START_NOT_STICKY;
        }

        // A missing target becomes 0. That makes remaining negative, so the countdown completes at
        // once below.
        final long targetEndMs =
                intent == null ? 0L : intent.getLongExtra(EXTRA_TARGET_END_MS, 0L);
        final int alarmId = intent == null
                ? DEFAULT_ALARM_NOTIFICATION_ID
                : intent.getIntExtra(EXTRA_ALARM_ID, DEFAULT_ALARM_NOTIFICATION_ID);
        String alarmTitle = intent == null ? null : intent.getStringExtra(EXTRA_ALARM_TITLE);
        if (alarmTitle == null) {
            alarmTitle = "番茄钟 - 时间到！";
        }
        String alarmBody = intent == null ? null : intent.getStringExtra(EXTRA_ALARM_BODY);
        if (alarmBody == null) {
            alarmBody = "番茄钟专注已完成！该休息一下了。";
        }
        String runningTitle = intent == null ? null : intent.getStringExtra(EXTRA_RUNNING_TITLE);
        if (runningTitle == null) {
            runningTitle = "番茄钟";
        }
        String runningBody = intent == null ? null : intent.getStringExtra(EXTRA_RUNNING_BODY);
        if (runningBody == null) {
            runningBody = "正在专注中...";
        }

        // The channels must exist before anything is posted to RUNNING_CHANNEL_ID on Android 8 and
        // later.
        Companion.ensureChannels(this);

        // Example: a target set 25 minutes ahead gives about 1,500,000 ms here.
        final long remaining = targetEndMs - System.currentTimeMillis();

        activeTargetEndMs = targetEndMs;
        activeAlarmId = alarmId;
        activeAlarmTitle = alarmTitle;
        activeAlarmBody = alarmBody;
        activeRunningTitle = runningTitle;
        activeRunningBody = runningBody;

        // The service enters the foreground on every start path, including immediate completion. A
        // negative remainder is shown as 00:00.
        startForegroundCompat(
                ONGOING_NOTIFICATION_ID,
                buildOngoingNotification(runningTitle, runningBody, remaining >= 0 ? remaining : 0L)
        );

        // A target of 0 or below always rings here, because the duplicate check in
        // fireCompletionAlarmOnce requires a positive target.
        if (remaining <= 0L) {
            Companion.fireCompletionAlarmOnce(
                    this, alarmId, targetEndMs, alarmTitle, alarmBody);
            stopSelfCleanly();
            return START_NOT_STICKY;
        }

        // 1. 保持 CPU 唤醒
        acquireRunningWakeLock(remaining + 15_000L);
        // 2. 挂载兜底 AlarmManager 闹钟，服务被杀后仍能按时触发
        Companion.scheduleBackupAlarm(
                this, alarmId, targetEndMs, alarmTitle, alarmBody);
        // 3. 每秒刷新倒计时通知
        startTicker();

        // After the process is killed, the system redelivers the last start intent. The same
        // absolute target is then measured against the new current time.
        return START_REDELIVER_INTENT;
    }

    // ---------------------------------------------------------------------
    // 运行期间的 CPU 唤醒锁（时长限制在 10 秒到 105 分钟之间）
    // ---------------------------------------------------------------------
    private void acquireRunningWakeLock(final long timeoutMs) {
        // The previous lock is released first, so a restart does not leave an old lock held until
        // its own timeout.
        releaseRunningWakeLock();
        try {
            final Object powerObj = getSystemService(Context.POWER_SERVICE);
            final PowerManager pm =
                    powerObj instanceof PowerManager ? (PowerManager) powerObj : null;
            if (pm == null) return;
            // The timeout is clamped to 10 seconds through 105 minutes. Example: 1,500,000 +
            // 15,000 = 1,515,000 ms is kept as is, while a 2-hour countdown is cut to 6,300,000
            // ms, so its lock expires before the target. From onStartCommand the input is always
            // above 15 s, so the lower bound does not apply there.
            final long timeout =
                    timeoutMs < 10_000L
                            ? 10_000L
                            : timeoutMs > 105 * 60_000L ? 105 * 60_000L : timeoutMs;
            final PowerManager.WakeLock wl =
                    pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "ferro_flint:pomodoro_running_wl"
                    );
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            wl.setReferenceCounted(false);
            // Because the acquire is timed, the system drops the lock at the timeout even if
            // release is never called.
            wl.acquire(timeout);
            runningWakeLock = wl;
        } catch (final Throwable t) {
            Log.w(TAG, "acquireRunningWakeLock note: " + t);
        }
    }

    private void releaseRunningWakeLock() {
        try {
            // The isHeld check skips release when the timeout has already dropped the lock.
            if (runningWakeLock != null && runningWakeLock.isHeld()) {
                runningWakeLock.release();
            }
        } catch (final Throwable ignored) {
        }
        // The field is cleared even if release threw.
        runningWakeLock = null;
    }

    // ---------------------------------------------------------------------
    // 前台服务常驻倒计时通知
    // ---------------------------------------------------------------------
    private Notification buildOngoingNotification(
            final String title, final String subtitle, final long remainMs) {
        // The ongoing id doubles as the request code, keeping this PendingIntent apart from the
        // alarm-path intents keyed by alarmId and alarmId + 1000.
        final PendingIntent contentIntent = Companion.buildLaunchPendingIntent(this, ONGOING_NOTIFICATION_ID);
        // The remaining time goes into the title, for example "番茄钟 · 24:59", so the title changes
        // on every tick.
        final String timerText = Companion.formatRemaining(remainMs);
        final pl builder =
                new pl(this, RUNNING_CHANNEL_ID);
        builder.F.icon = R.mipmap.ic_launcher;
        builder.e = pl.b(title + " · " + timerText);
        builder.f = pl.b(subtitle);
        builder.k = Notification.PRIORITY_LOW;
        builder.w = Notification.CATEGORY_PROGRESS;
        builder.z = Notification.VISIBILITY_PUBLIC;
        builder.c(Notification.FLAG_ONGOING_EVENT, true);
        builder.c(Notification.FLAG_AUTO_CANCEL, false);
        builder.c(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.G = true;
        builder.l = false;
        builder.m = false;
        builder.g = contentIntent;
        return builder.a();
    }

    private void startForegroundCompat(final int id, final Notification notification) {
        // On Android 14 and later, startForeground needs a foreground service type, and it must
        // agree with the type the manifest declares for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    id,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        } else {
            startForeground(id, notification);
        }
    }

    // ---------------------------------------------------------------------
    // 每秒刷新倒计时通知
    // ---------------------------------------------------------------------
    private void startTicker() {
        // Any previous ticker is stopped first, so repeated starts do not stack executors or
        // threads.
        stopTicker();
        final ScheduledExecutorService exec =
                Executors.newSingleThreadScheduledExecutor();
        scheduler = exec;
        // The first tick comes after one second, then once per second. Ticks run on the executor's
        // own thread, not the main thread.
        tickFuture = exec.scheduleAtFixedRate(
                () -> runTick(this),
                1L,
                1L,
                TimeUnit.SECONDS
        );
    }

    /**
     * The ticker keeps running until the posted completion cancels it, so a later tick can post
     * again. That repeat reaches fireCompletionAlarmOnce, which skips a positive target that is
     * already saved.
     */
    private static void runTick(PomodoroForegroundService service) {
        final long remain = service.activeTargetEndMs - System.currentTimeMillis();
        if (remain <= 0L) {
            service.mainHandler.post(() -> runCompletion(service));
            return;
        }
        // Every throwable is swallowed because scheduleAtFixedRate suppresses all later runs once
        // a task throws.
        try {
            final Notification notification = service.buildOngoingNotification(
                    service.activeRunningTitle,
                    service.activeRunningBody,
                    remain
            );
            final om notificationManager =
                    new om(service);
            // The same id given to startForeground is reused with the freshly built notification,
            // so the countdown is replaced rather than duplicated.
            notificationManager.b(null, ONGOING_NOTIFICATION_ID, notification);
        } catch (final Throwable ignored) {
        }
    }

    private static void runCompletion(PomodoroForegroundService service) {
        service.onTimerCompleted();
    }

    private void onTimerCompleted() {
        // The order matters. Ticks stop first, the ongoing notification is removed before the
        // alarm is posted, and the running wake lock is released only after the alarm has fired.
        stopTicker();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (final Throwable ignored) {
        }
        Companion.fireCompletionAlarmOnce(
                this,
                activeAlarmId,
                activeTargetEndMs,
                activeAlarmTitle,
                activeAlarmBody
        );
        releaseRunningWakeLock();
        stopSelf();
    }

    /**
     * Used for stop requests and for already-expired starts. Unlike onTimerCompleted, it never
     * rings.
     */
    private void stopSelfCleanly() {
        stopTicker();
        releaseRunningWakeLock();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (final Throwable ignored) {
        }
        stopSelf();
    }

    private void stopTicker() {
        try {
            // cancel(true) interrupts a tick in progress, and shutdownNow ends the executor thread
            // so the next start creates a fresh one.
            if (tickFuture != null) tickFuture.cancel(true);
        } catch (final Throwable ignored) {
        }
        tickFuture = null;
        try {
            if (scheduler != null) scheduler.shutdownNow();
        } catch (final Throwable ignored) {
        }
        scheduler = null;
    }

    // =====================================================================
    // 共用工具 (通知渠道、直接响铃震动、防重复触发、点击回到 App)
    // =====================================================================
    public static final Companion Companion = new Companion();

    /**
     * Helpers reached through the single static Companion instance. Each takes a Context, so it
     * works from any caller. Only fireCompletionAlarmOnce is synchronized on that instance, which
     * serializes its check and write within one process.
     */
    public static final class Companion {

        /**
         * ensureChannels deletes these channel ids on every call.
         */
        private static final String[] LEGACY_CHANNEL_IDS = {
                "ferroflint_timers",
                "ferroflint_timer_alarms_v2",
        };

        /**
         * Millisecond durations that alternate off and on, starting with 0 ms: vibrate 700, pause
         * 300, vibrate 700, pause 300, vibrate 900, for 2,900 ms in total.
         */
        private static final long[] ALARM_VIBRATION_PATTERN = {
                0L, 700L, 300L, 700L, 300L, 900L
        };

        private Companion() {
        }

        /**
         * 通过 AlarmManager 安排兜底闹钟，依次尝试 setAlarmClock、setExactAndAllowWhileIdle、setAndAllowWhileIdle
         */
        public void scheduleBackupAlarm(
                final Context context,
                final int alarmId,
                final long targetEndMs,
                final String title,
                final String body
        ) {
            // Without an AlarmManager nothing is scheduled, and the method returns silently.
            final Object alarmObj = context.getSystemService(Context.ALARM_SERVICE);
            final AlarmManager alarmManager =
                    alarmObj instanceof AlarmManager ? (AlarmManager) alarmObj : null;
            if (alarmManager == null) return;

            // alarmId is the request code, so each id has one backup broadcast, and rescheduling
            // the same id replaces it.
            final PendingIntent backupIntent =
                    buildBackupAlarmPendingIntent(context, alarmId, targetEndMs, title, body);
            // The show intent uses alarmId + 1000 (for example 888 becomes 1888), keeping it apart
            // from the alarm notification's launch intent, which uses alarmId.
            final PendingIntent showIntent =
                    buildLaunchPendingIntent(context, alarmId + 1000);

            try {
                // The AlarmClockInfo carries the target and the intent the system opens from its
                // alarm-clock display.
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(targetEndMs, showIntent),
                        backupIntent
                );
                return;
            } catch (final SecurityException e) {
                Log.w(TAG, "setAlarmClock denied, trying setExactAndAllowWhileIdle: " + e);
            } catch (final Throwable t) {
                Log.w(TAG, "setAlarmClock failed: " + t);
            }
            // On Android 12 and later, exact alarms can throw SecurityException when the app lacks
            // exact-alarm access. That case falls through to the inexact call.
            try {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, targetEndMs, backupIntent);
                return;
            } catch (final SecurityException e2) {
                Log.w(TAG, "setExactAndAllowWhileIdle denied, falling back to setAndAllowWhileIdle: " + e2);
            } catch (final Throwable err) {
                Log.w(TAG, "setExactAndAllowWhileIdle failed: " + err);
            }
            // This last attempt is inexact and may fire later than the target.
            try {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, targetEndMs, backupIntent);
            } catch (final Throwable fallback) {
                Log.e(TAG, "Backup alarm scheduling failed: " + fallback);
            }
        }

        /** 取消兜底闹钟 */
        public void cancelBackupAlarm(final Context context, final int alarmId) {
            try {
                final Object alarmObj = context.getSystemService(Context.ALARM_SERVICE);
                final AlarmManager alarmManager =
                        alarmObj instanceof AlarmManager ? (AlarmManager) alarmObj : null;
                if (alarmManager != null) {
                    // PendingIntent matching ignores extras, so this component, action and request
                    // code find the intent built by buildBackupAlarmPendingIntent for the same id.
                    final Intent intent =
                            new Intent(context, PomodoroAlarmReceiver.class);
                    intent.setAction(ACTION_POMODORO_ALARM_FIRED);
                    final PendingIntent pendingIntent =
                            PendingIntent.getBroadcast(
                                    context,
                                    alarmId,
                                    intent,
                                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
                            );
                    // FLAG_NO_CREATE returns null when no matching intent exists, so nothing is
                    // created just to be cancelled.
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent);
                        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups
                        // for this id return null.
                        pendingIntent.cancel();
                    }
                }
            } catch (final Throwable t) {
                Log.e(TAG, "cancelBackupAlarm error: " + t);
            }
        }

        /**
         * 倒计时结束时发出响铃通知；同一闹钟 ID 与目标时间只触发一次
         */
        public synchronized boolean fireCompletionAlarmOnce(
                final Context context,
                final int alarmId,
                final long targetEndMs,
                final String title,
                final String body
        ) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The defaults of -1 mean no pair has been saved yet.
            final long lastFiredTarget = prefs.getLong(KEY_LAST_FIRED_TARGET, -1L);
            final int lastFiredAlarmId = prefs.getInt(KEY_LAST_FIRED_ALARM_ID, -1);

            // Example: with id 888 and target T saved, a second call with 888 and T returns false.
            // A call with a new target fires and overwrites the pair.
            if (targetEndMs > 0
                    && lastFiredTarget == targetEndMs
                    && lastFiredAlarmId == alarmId) {
                Log.d(TAG, "Alarm already fired for id=" + alarmId + " target=" + targetEndMs + ", skipping duplicate");
                return false;
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next call in this process sees the pair.
            prefs.edit()
                    .putLong(KEY_LAST_FIRED_TARGET, targetEndMs)
                    .putInt(KEY_LAST_FIRED_ALARM_ID, alarmId)
                    .apply();

            PowerManager.WakeLock wakeLock = null;

            try {
                // 短暂唤醒 CPU
                final Object powerObj = context.getSystemService(Context.POWER_SERVICE);
                final PowerManager powerManager =
                        powerObj instanceof PowerManager ? (PowerManager) powerObj : null;
                if (powerManager != null) {
                    wakeLock =
                            powerManager.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK,
                                    "ferro_flint:pomodoro_alarm_wakelock"
                            );
                }
                if (wakeLock != null) {
                    // A 5-second timed lock keeps the CPU awake while the alarm is posted; the
                    // finally block releases it.
                    wakeLock.acquire(5000L);
                }

                ensureChannels(context);
                // Removes the pending backup alarm so it cannot ring a second time for this
                // countdown.
                cancelBackupAlarm(context, alarmId);

                final PendingIntent contentIntent = buildLaunchPendingIntent(context, alarmId);

                // The alarm tone falls back to the notification tone and may still be null.
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (alarmSound == null) {
                    alarmSound =
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                final pl notificationBuilder = new pl(context, ALARM_CHANNEL_ID);
                notificationBuilder.F.icon = R.mipmap.ic_launcher;
                notificationBuilder.e = pl.b(title);
                notificationBuilder.f = pl.b(body);
                final ol style =
                        new ol(0);
                style.f = pl.b(body);
                notificationBuilder.e(style);
                notificationBuilder.k = Notification.PRIORITY_MAX;
                notificationBuilder.w = Notification.CATEGORY_ALARM;
                notificationBuilder.z = Notification.VISIBILITY_PUBLIC;
                notificationBuilder.c(Notification.FLAG_AUTO_CANCEL, true);
                notificationBuilder.c(Notification.FLAG_ONGOING_EVENT, false);
                notificationBuilder.F.defaults = Notification.DEFAULT_LIGHTS;
                notificationBuilder.F.flags |= Notification.FLAG_SHOW_LIGHTS;
                notificationBuilder.F.vibrate = ALARM_VIBRATION_PATTERN.clone();

                notificationBuilder.d(alarmSound);

                notificationBuilder.g = contentIntent;
                notificationBuilder.h = contentIntent;
                notificationBuilder.c(Notification.FLAG_HIGH_PRIORITY, true);

                final Notification alarmNotification = notificationBuilder.a();
                final om notificationManager =
                        new om(context);
                notificationManager.a(null, ONGOING_NOTIFICATION_ID);
                notificationManager.b(null, alarmId, alarmNotification);

                // The direct vibration and ringtone run after the notification is posted.
                triggerDirectAlarmFeedback(context);

                Log.i(TAG, "Fired native completion alarm id=" + alarmId + " title=" + title);
                return true;
            } catch (final SecurityException securityException) {
                // Any SecurityException lands here, for example when notifications are not
                // allowed. The method reports false, but the fired pair is already saved.
                Log.e(TAG, "Missing POST_NOTIFICATIONS permission when firing alarm: " + securityException);
                return false;
            } catch (final Throwable t) {
                Log.e(TAG, "Error firing completion alarm: " + t);
                return false;
            } finally {
                if (wakeLock != null) {
                    try {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        public void ensureChannels(final Context context) {
            // Notification channels exist only on Android 8 and later, so older devices return
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

            final Object nmObj =
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationManager nm =
                    nmObj instanceof NotificationManager ? (NotificationManager) nmObj : null;
            if (nm == null) return;

            // Failures when deleting legacy channels, such as a channel that is already gone, are
            // ignored.
            for (final String rawId : LEGACY_CHANNEL_IDS) {
                try {
                    nm.deleteNotificationChannel(rawId);
                } catch (final Throwable ignored) {
                }
            }

            // Once a channel exists, createNotificationChannel with the same id does not change
            // its sound or vibration. Repeated calls therefore keep whatever settings the channel
            // already has.
            Uri alarmSound =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            final AudioAttributes alarmAudio =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            final NotificationChannel alarmChannel =
                    new NotificationChannel(
                            ALARM_CHANNEL_ID,
                            "番茄钟响铃提醒",
                            NotificationManager.IMPORTANCE_HIGH
                    );
            alarmChannel.setDescription("番茄钟倒计时结束强提醒与响铃");
            alarmChannel.enableVibration(true);
            alarmChannel.setVibrationPattern(ALARM_VIBRATION_PATTERN.clone());
            alarmChannel.enableLights(true);
            alarmChannel.setShowBadge(true);
            alarmChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);
            alarmChannel.setSound(alarmSound, alarmAudio);
            nm.createNotificationChannel(alarmChannel);

            final NotificationChannel runningChannel =
                    new NotificationChannel(
                            RUNNING_CHANNEL_ID,
                            "番茄钟倒计时",
                            NotificationManager.IMPORTANCE_LOW
                    );
            runningChannel.setDescription("显示正在进行的番茄钟倒计时状态");
            // The running channel is silent and does not vibrate, so the per-second updates never
            // make a sound.
            runningChannel.setSound(null, null);
            runningChannel.enableVibration(false);
            runningChannel.setShowBadge(false);
            runningChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(runningChannel);
        }

        /**
         * 直接通过 Vibrator 和 RingtoneManager 震动并响铃，作为通知之外的兜底提醒
         */
        private void triggerDirectAlarmFeedback(final Context context) {
            // 1. 触发震动
            try {
                // From Android 12, the default vibrator is obtained through VibratorManager; older
                // versions use VIBRATOR_SERVICE.
                final Vibrator vibrator;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    final Object managerObj =
                            context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = managerObj instanceof VibratorManager
                            ? ((VibratorManager) managerObj).getDefaultVibrator()
                            : null;
                } else {
                    final Object vibratorObj = context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator = vibratorObj instanceof Vibrator ? (Vibrator) vibratorObj : null;
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    // A repeat index of -1 plays the pattern once. On Android 13 and later, alarm
                    // usage is attached to the vibration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        final VibrationEffect vibrationEffect =
                                VibrationEffect.createWaveform(ALARM_VIBRATION_PATTERN, -1);
                        final VibrationAttributes attributes =
                                new VibrationAttributes.Builder()
                                        .setUsage(VibrationAttributes.USAGE_ALARM)
                                        .build();
                        vibrator.vibrate(vibrationEffect, attributes);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final VibrationEffect vibrationEffect =
                                VibrationEffect.createWaveform(ALARM_VIBRATION_PATTERN, -1);
                        vibrator.vibrate(vibrationEffect);
                    } else {
                        vibrator.vibrate(ALARM_VIBRATION_PATTERN, -1);
                    }
                }
            } catch (final Throwable t) {
                Log.w(TAG, "Direct alarm vibration note: " + t);
            }

            // 2. 回退播放铃声，3.5 秒后停止
            try {
                // A direct ringtone plays only on Android 8 and later, and only when the alarm
                // channel has no sound. Otherwise the channel's own sound covers it and nothing
                // extra plays. Below Android 8, nothing is played here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Object nmObj =
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationManager nm =
                            nmObj instanceof NotificationManager ? (NotificationManager) nmObj : null;
                    final NotificationChannel channel =
                            nm != null ? nm.getNotificationChannel(ALARM_CHANNEL_ID) : null;
                    final Uri channelSound = channel != null ? channel.getSound() : null;
                    // 仅当响铃渠道没有铃声时才直接播放
                    if (channelSound == null) {
                        Uri play = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        if (play == null) {
                            play = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        if (play != null) {
                            // The ringtone is created with the application context rather than the
                            // caller's context.
                            final Context app = context.getApplicationContext();
                            final Ringtone ringtone = RingtoneManager.getRingtone(app, play);
                            if (ringtone != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    ringtone.setAudioAttributes(
                                            new AudioAttributes.Builder()
                                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                    .build()
                                    );
                                }
                                ringtone.play();
                                // A main-looper handler stops the ringtone after 3,500 ms; the
                                // lambda captures the same Ringtone instance.
                                new Handler(Looper.getMainLooper()).postDelayed(
                                        () -> stopRingtoneIfPlaying(ringtone),
                                        3500L
                                );
                            }
                        }
                    }
                }
            } catch (final Throwable t) {
                Log.w(TAG, "Fallback ringtone note: " + t);
            }
        }

        /**
         * Stops only if the ringtone is still playing; any failure is ignored.
         */
        private static void stopRingtoneIfPlaying(final Ringtone ringtone) {
            try {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            } catch (final Throwable ignored) {
            }
        }

        public PendingIntent buildBackupAlarmPendingIntent(
                final Context context,
                final int alarmId,
                final long targetEndMs,
                final String title,
                final String body
        ) {
            // The title and body extras travel with the broadcast, so its receiver can read them
            // under the same keys.
            final Intent intent =
                    new Intent(context, PomodoroAlarmReceiver.class);
            intent.setAction(ACTION_POMODORO_ALARM_FIRED);
            intent.putExtra(EXTRA_ALARM_ID, alarmId);
            intent.putExtra(EXTRA_TARGET_END_MS, targetEndMs);
            intent.putExtra(EXTRA_ALARM_TITLE, title);
            intent.putExtra(EXTRA_ALARM_BODY, body);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same id, so a
            // new target or title takes effect.
            return PendingIntent.getBroadcast(
                    context,
                    alarmId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        /** 点击通知后回到本 App 的启动 Activity */
        private PendingIntent buildLaunchPendingIntent(final Context context, final int id) {
            // If the package has no launcher intent, MainActivity is opened instead.
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null) {
                launchIntent = new Intent(context, MainActivity.class);
            }
            // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of the target
            // activity rather than stacking a new one.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(
                    context,
                    id,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        /** 将剩余毫秒数格式化为 mm:ss（向上取整到秒） */
        private String formatRemaining(final long remainingMs) {
            // Rounds up to whole seconds. Examples: 61,001 ms gives 62 s, shown as "01:02"; 60,000
            // ms gives "01:00"; -2,000 ms gives -1, which is clamped to 0. Minutes are not capped,
            // so 120 minutes shows as "120:00".
            final long totalSeconds = (remainingMs + 999L) / 1_000L;
            final long sec = totalSeconds < 0L ? 0L : totalSeconds;
            final long minutes = sec / 60L;
            final long seconds = sec % 60L;
            return String.format("%02d:%02d", minutes, seconds);
        }

        /** 是否已为该闹钟 ID 与目标时间触发过提醒 */
        public boolean hasAlarmFiredFor(
                final Context context, final int alarmId, final long targetEndMs) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final long firedTarget = prefs.getLong(KEY_LAST_FIRED_TARGET, -1L);
            final int firedId = prefs.getInt(KEY_LAST_FIRED_ALARM_ID, -1);
            // Unlike fireCompletionAlarmOnce, there is no positive-target guard, so a saved target
            // of 0 also matches.
            return firedTarget == targetEndMs && firedId == alarmId;
        }
    }
}
