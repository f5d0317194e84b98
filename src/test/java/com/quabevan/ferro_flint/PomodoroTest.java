/*
 * Checks the pomodoro timer from Dart's startTimer to the completion alarm. startTimer makes
 * MainActivity request PomodoroForegroundService, and the tests build and start that service by
 * hand from the recorded start intent. Robolectric's shadows then expose the service's ongoing
 * foreground notification, the backup alarm in AlarmManager, the wake lock, the completion
 * notification posted under the alarm id, and whether the service stopped itself. launch runs
 * before each test and caches the application, Dart, and the notification and alarm shadows. The
 * last tests call the service's Companion directly to check time formatting, the duplicate guard
 * and the fallback when alarm clocks are denied.
 */
package com.quabevan.ferro_flint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PomodoroTest {
    /**
     * The vibration pattern in Android's off/on form: off 0, on 700, off 300, on 700, off 300, on
     * 900 ms. It is expected both on the alarm notification and on the vibrator.
     */
    private static final long[] VIBRATION = {0L, 700L, 300L, 700L, 300L, 900L};

    private Application app;
    private Dart dart;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        dart = new Dart(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * targetEndTimeMs is boxed as a Long and alarmId as an Integer.
     */
    private static Map<String, Object> timer(long targetEndTimeMs, int alarmId) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("targetEndTimeMs", targetEndTimeMs);
        arguments.put("alarmId", alarmId);
        return arguments;
    }

    /** Dart starts the timer; Android then runs the service that MainActivity started. */
    private ServiceController<PomodoroForegroundService> startTimer(Map<String, Object> arguments) {
        // startTimer must answer true. At this point the service's start has only been recorded,
        // not run.
        assertEquals(true, dart.call(Dart.POMODORO, "startTimer", arguments));
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created and given start id 1 from the recorded intent, since Robolectric
        // does not start it.
        return Robolectric.buildService(PomodoroForegroundService.class, started).create().startCommand(0, 1);
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification has no title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static void idleUntilStopped(PomodoroForegroundService service) throws InterruptedException {
        // Waits at most 100 rounds of 50 ms, about five seconds, running main-looper tasks each
        // round. The assertion fails if the service has not stopped itself by then.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Object hasAlarmFired(long targetEndTimeMs, int alarmId) {
        return dart.call(Dart.POMODORO, "hasAlarmFired", timer(targetEndTimeMs, alarmId));
    }

    @Test
    public void startTimerCountsDownInTheForegroundThenRingsTheAlarm() throws Exception {
        // The target is two seconds ahead, so the countdown first shows 00:02. After 1.3 s about
        // 700 ms remain, which rounds up to 00:01.
        long target = System.currentTimeMillis() + 2_000L;
        Map<String, Object> arguments = timer(target, 5);
        arguments.put("alarmTitle", "Done");
        arguments.put("alarmBody", "Take a break");
        // A channel under an older id is created first, and the assertions below expect the
        // service to have deleted it while creating its own two channels.
        manager.createNotificationChannel(new NotificationChannel("ferroflint_timer_alarms_v2", "v2", NotificationManager.IMPORTANCE_HIGH));
        PomodoroForegroundService service = startTimer(arguments).get();

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("番茄钟 · 00:02", title(ongoing));
        assertEquals(PomodoroForegroundService.RUNNING_CHANNEL_ID, ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(manager.getNotificationChannel(PomodoroForegroundService.ALARM_CHANNEL_ID));
        assertNotNull(manager.getNotificationChannel(PomodoroForegroundService.RUNNING_CHANNEL_ID));
        assertNull(manager.getNotificationChannel("ferroflint_timer_alarms_v2"));
        // A wake lock is held while counting down; it must be released once the alarm has rung.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ScheduledAlarm backup = alarms.peekNextScheduledAlarm();
        // The backup is an alarm clock at exactly the target time. Its PendingIntent uses the
        // alarm id 5 as request code and targets PomodoroAlarmReceiver.
        assertEquals(target, backup.getAlarmClockInfo().getTriggerTime());
        assertEquals(5, shadowOf(backup.operation).getRequestCode());
        assertEquals(PomodoroAlarmReceiver.class.getName(),
                shadowOf(backup.operation).getSavedIntent().getComponent().getClassName());

        Thread.sleep(1_300L);
        assertEquals("番茄钟 · 00:01", title(notifications.getNotification(PomodoroForegroundService.ONGOING_NOTIFICATION_ID)));

        idleUntilStopped(service);
        // When the timer rings, the ongoing notification is gone and the completion notification
        // is posted under alarm id 5, with the title and with the body as big text.
        assertNull(notifications.getNotification(PomodoroForegroundService.ONGOING_NOTIFICATION_ID));
        Notification alarm = notifications.getNotification(5);
        assertEquals(PomodoroForegroundService.ALARM_CHANNEL_ID, alarm.getChannelId());
        assertEquals("Done", title(alarm));
        assertEquals("Take a break", alarm.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.CATEGORY_ALARM, alarm.category);
        assertArrayEquals(VIBRATION, alarm.vibrate);
        assertArrayEquals(VIBRATION, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // hasAlarmFired then answers true for the same target and id.
        assertEquals(true, hasAlarmFired(target, 5));
    }

    @Test
    public void targetAlreadyPastRingsAtOnceAndStops() {
        // The target is one second in the past, so the service rings during startCommand with the
        // default title, stops itself and never schedules a backup alarm.
        PomodoroForegroundService service = startTimer(timer(System.currentTimeMillis() - 1_000L, 7)).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("番茄钟 - 时间到！", title(notifications.getNotification(7)));
        assertNull(notifications.getNotification(PomodoroForegroundService.ONGOING_NOTIFICATION_ID));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void stopTimerCancelsTheBackupAlarmAndStopsTheService() {
        // A minute ahead, so nothing rings during the test.
        ServiceController<PomodoroForegroundService> service = startTimer(timer(System.currentTimeMillis() + 60_000L, 8));

        // stopTimer must cancel the backup alarm for id 8 and request the service's stop.
        // Robolectric only records that request, so the test destroys the service itself.
        assertEquals(true, dart.call(Dart.POMODORO, "stopTimer", Map.of("alarmId", 8)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PomodoroForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void hasAlarmFiredAnswersOnlyForTheLastPairThatFired() {
        // The target is in the past, so each startTimer rings at once and records its target and
        // id.
        long target = System.currentTimeMillis() - 1_000L;
        startTimer(timer(target, 9));
        assertEquals(true, hasAlarmFired(target, 9));
        // A target off by 1 ms, or a different id, answers false.
        assertEquals(false, hasAlarmFired(target + 1L, 9));
        assertEquals(false, hasAlarmFired(target, 10));

        // Ringing again with target - 1 replaces the remembered pair, so the first pair now
        // answers false.
        startTimer(timer(target - 1L, 9));
        assertEquals(false, hasAlarmFired(target, 9));
    }

    @Test
    public void backupAlarmBroadcastRingsOnceAndStopsTheService() {
        ServiceController<PomodoroForegroundService> service = startTimer(timer(System.currentTimeMillis() + 60_000L, 10));
        ScheduledAlarm backup = alarms.peekNextScheduledAlarm();
        // The alarm's broadcast intent is kept so it can be sent again after the first ring.
        Intent broadcast = shadowOf(backup.operation).getSavedIntent();

        // Firing the alarm sends its broadcast, and idling the looper runs PomodoroAlarmReceiver.
        // The receiver must post the notification and stop the service.
        alarms.fireAlarm(backup);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("番茄钟 - 时间到！", title(notifications.getNotification(10)));
        assertEquals(PomodoroForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        // The notification is cleared and the same broadcast is sent again. It must not ring a
        // second time, so notification 10 stays absent.
        manager.cancel(10);
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(10));
    }

    @Test
    public void stopActionCancelsTheActiveBackupAlarmAndStops() {
        ServiceController<PomodoroForegroundService> service = startTimer(timer(System.currentTimeMillis() + 60_000L, 11));

        // Sends ACTION_STOP to the running service as start id 2.
        service.withIntent(new Intent(app, PomodoroForegroundService.class)
                .setAction(PomodoroForegroundService.ACTION_STOP)).startCommand(0, 2);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notifications.getNotification(PomodoroForegroundService.ONGOING_NOTIFICATION_ID));
    }

    @Test
    public void tappingEitherNotificationOpensTheApp() {
        ServiceController<PomodoroForegroundService> service = startTimer(timer(System.currentTimeMillis() + 60_000L, 12));
        // Taken before the alarm fires, because the ongoing notification is gone after ringing.
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        for (Notification notification : new Notification[] {ongoing, notifications.getNotification(12)}) {
            // Both notifications' content intents must be activity PendingIntents aimed at
            // MainActivity.
            assertTrue(shadowOf(notification.contentIntent).isActivity());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void startTimerTakesTheDefaultsAndReportsAFailureToStart() {
        // With no arguments, startTimer still answers true and fills the start intent with
        // defaults: target 0, alarm id 888, and fixed body and running-title texts.
        assertEquals(true, dart.call(Dart.POMODORO, "startTimer", Map.of()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(0L, started.getLongExtra(PomodoroForegroundService.EXTRA_TARGET_END_MS, -1L));
        assertEquals(888, started.getIntExtra(PomodoroForegroundService.EXTRA_ALARM_ID, -1));
        assertEquals("番茄钟专注已完成！该休息一下了。", started.getStringExtra(PomodoroForegroundService.EXTRA_ALARM_BODY));
        assertEquals("番茄钟", started.getStringExtra(PomodoroForegroundService.EXTRA_RUNNING_TITLE));

        // A target that is not a number makes the start fail, which reaches Dart as error
        // START_FGS_FAILED.
        assertEquals("error START_FGS_FAILED", dart.call(Dart.POMODORO, "startTimer", Map.of("targetEndTimeMs", "soon")));
    }

    @Test
    public void remainingTimeRoundsUpToWholeSeconds() throws Exception {
        // formatRemaining is not public, so it is reached by reflection on the Companion class.
        Method format = PomodoroForegroundService.Companion.class.getDeclaredMethod("formatRemaining", long.class);
        format.setAccessible(true);
        // Remaining time rounds up to whole seconds: 1 ms shows 00:01 and 59001 ms shows 01:00.
        // Zero and negative times show 00:00. Minutes are not capped, so two hours show 120:00.
        assertEquals("00:01", format.invoke(PomodoroForegroundService.Companion, 1L));
        assertEquals("01:00", format.invoke(PomodoroForegroundService.Companion, 59_001L));
        assertEquals("00:00", format.invoke(PomodoroForegroundService.Companion, 0L));
        assertEquals("00:00", format.invoke(PomodoroForegroundService.Companion, -5_000L));
        assertEquals("120:00", format.invoke(PomodoroForegroundService.Companion, 7_200_000L));
    }

    @Test
    public void duplicateGuardRemembersOnePositiveTarget() {
        // fireCompletionAlarmOnce answers whether it rang, and it remembers only the last id and
        // target. Repeating (1, 5000) is refused, and (2, 5000) replaces it, so (1, 5000) rings
        // again. A target of 0 is never remembered, so it always rings.
        PomodoroForegroundService.Companion alarm = PomodoroForegroundService.Companion;
        assertTrue(alarm.fireCompletionAlarmOnce(app, 1, 5_000L, "t", "b"));
        assertFalse(alarm.fireCompletionAlarmOnce(app, 1, 5_000L, "t", "b"));
        assertTrue(alarm.fireCompletionAlarmOnce(app, 2, 5_000L, "t", "b"));
        assertTrue(alarm.fireCompletionAlarmOnce(app, 1, 5_000L, "t", "b"));
        assertTrue(alarm.fireCompletionAlarmOnce(app, 1, 0L, "t", "b"));
        assertTrue(alarm.fireCompletionAlarmOnce(app, 1, 0L, "t", "b"));
    }

    /** An AlarmManager that denies alarm clocks, as Android does without the exact-alarm permission. */
    @Implements(AlarmManager.class)
    public static class AlarmClockDenied extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            // Only setAlarmClock is replaced here; other AlarmManager calls keep
            // ShadowAlarmManager's behaviour.
            throw new SecurityException("SCHEDULE_EXACT_ALARM denied");
        }
    }

    @Test
    @Config(shadows = AlarmClockDenied.class)
    public void backupAlarmFallsBackToAnExactAlarmWhenAlarmClocksAreDenied() {
        long target = System.currentTimeMillis() + 60_000L;

        // The scheduler is called directly with id 3 and a target a minute ahead.
        PomodoroForegroundService.Companion.scheduleBackupAlarm(app, 3, target, "t", "b");

        // The fallback must be an exact alarm at the same target that is allowed while idle, not
        // an alarm clock.
        ScheduledAlarm backup = alarms.getNextScheduledAlarm();
        assertNull(backup.getAlarmClockInfo());
        assertTrue(backup.isAllowWhileIdle());
        assertEquals(target, backup.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, backup.getWindowLengthMs());
    }
}
