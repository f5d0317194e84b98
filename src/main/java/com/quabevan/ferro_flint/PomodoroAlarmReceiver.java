/*
 * Handles the pomodoro alarm broadcast. It reads the alarm id, target end time and alarm texts
 * from the intent, using the service's default id, 0 and built-in texts when they are missing. It
 * then asks PomodoroForegroundService.Companion.fireCompletionAlarmOnce to raise the completion
 * alarm and stops the service.
 */
package com.quabevan.ferro_flint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * BroadcastReceiver for pomodoro alarm completion.
 */
public final class PomodoroAlarmReceiver extends BroadcastReceiver {

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {}
  }

  public static final Companion Companion = new Companion(null);

  /**
   * Action string for the alarm broadcast. The extras read in onReceive use the service's EXTRA_
   * keys.
   */
  public static final String ACTION_POMODORO_ALARM =
      "com.quabevan.ferro_flint.action.POMODORO_ALARM_FIRED";

  @Override
  public void onReceive(Context context, Intent intent) {
    int alarmId = intent.getIntExtra(
        PomodoroForegroundService.EXTRA_ALARM_ID,
        PomodoroForegroundService.DEFAULT_ALARM_NOTIFICATION_ID);
    long targetEndMs = intent.getLongExtra(PomodoroForegroundService.EXTRA_TARGET_END_MS, 0L);
    String alarmTitle = intent.getStringExtra(PomodoroForegroundService.EXTRA_ALARM_TITLE);
    if (alarmTitle == null) alarmTitle = "番茄钟 - 时间到！";
    String alarmBody = intent.getStringExtra(PomodoroForegroundService.EXTRA_ALARM_BODY);
    if (alarmBody == null) alarmBody = "番茄钟专注已完成！该休息一下了。";

    // Fire the completion alarm once
    PomodoroForegroundService.Companion.fireCompletionAlarmOnce(
        context, alarmId, targetEndMs, alarmTitle, alarmBody);

    // Stop the foreground service
    try {
      // Failures while stopping are ignored, so they cannot undo the alarm raised above.
      context.stopService(new Intent(context, PomodoroForegroundService.class));
    } catch (Throwable ignored) {
    }
  }
}
