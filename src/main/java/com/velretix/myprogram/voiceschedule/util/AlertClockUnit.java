/*
 * Schedules and cancels AlarmManager broadcasts for schedules and for a daily end-of-day check.
 * Each schedule alarm is keyed by its id, used as the PendingIntent request code, under one shared
 * action. Because of that key, building the same intent again finds the earlier alarm, whether to
 * replace it or cancel it. registTodayAfterNow cancels and then re-registers the list that DbUnit
 * returns for the current time.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlertClockUnit {
	public static final String LOG_TAG = "VoiceSchedule-AlertClockUnit";

	/**
	 * Used for the database lookup, the PendingIntents and the AlarmManager service.
	 */
	private Context ctx;
	private AlarmManager mAlarmManager;

	public AlertClockUnit(Context ctx) {
		this.ctx = ctx;
		mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The receiver gets schedule_id to find the schedule, which is the key
	 * NotificationUtil.sendNotification reads. Alarm matching ignores extras, so only the action
	 * and request code identify the alarm.
	 */
	private Intent generatorIntent(String action, ScheduleModel model) {
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putString("view_name", "MainMyView");
		bundle.putInt("schedule_id", model.getId());
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Cancelling before registering leaves at most one alarm for each listed schedule, even if
	 * registAlert ran for it earlier.
	 */
	public void registTodayAfterNow() {
		Calendar now = Calendar.getInstance();
		List<ScheduleModel> list = DbUnit.getInstance(ctx).getTheDayNotOccurSchedule(now.getTime());
		for (ScheduleModel mm : list) {
			unregistAlert(mm);
		}
		registAlert(list);
	}

	public void registAlert(ScheduleModel model) {
		Intent intent = generatorIntent("com.velretix.myprogram.voiceschedule.SET_CLOCK_ALERT", model);
		// A second call with the same schedule id replaces the first alarm and its extras, because
		// of FLAG_UPDATE_CURRENT. Different ids keep separate alarms.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, model.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.d(LOG_TAG, "regist alert use boradcast, model=" + model.toString());
		// RTC_WAKEUP fires at the schedule's wall-clock time even when the device is asleep.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP,
				DateConvertUtil.convertDateToCalendar(model.getDate()).getTimeInMillis(), pi);
	}

	public void unregistAlert(ScheduleModel model) {
		Log.d(LOG_TAG, "unregistAlert model=" + model);
		Intent intent = generatorIntent("com.velretix.myprogram.voiceschedule.SET_CLOCK_ALERT", model);

		// The action and request code must match registAlert's, or cancel finds no alarm to
		// remove.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, model.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.cancel(pi);
	}

	public void registAlert(List<ScheduleModel> list) {
		for (ScheduleModel mm : list) {
			registAlert(mm);
		}
	}

	/**
	 * Fires at 23:58:00 on the given date. For example, a date of 2015-03-07 14:20 gives
	 * 2015-03-07 23:58:00.
	 */
	public void registDayEnd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 58);
		cal.set(Calendar.SECOND, 0);

		Log.d(LOG_TAG, "regist day end, date="+DateConvertUtil.convertCalendarToString(cal));
		Intent intent = new Intent("com.velretix.myprogram.voiceschedule.SET_DAY_ALERT");

		// Request code 0 with its own action keeps a single day-end alarm, so each call replaces
		// the previous one.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Plain RTC does not wake the device; the broadcast is sent once the device is next awake.
		mAlarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
	}
}
