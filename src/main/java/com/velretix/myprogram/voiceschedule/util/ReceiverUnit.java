/*
 * A broadcast receiver that chooses its work from the intent action. A day alert queries the
 * database for the coming day's schedules that have not yet occurred and registers their alarms
 * plus the next day-end check. A clock alert opens MainActivity with the alarm's extras and a view
 * name. A date change, a time change or boot rebuilds the alarms from the database. Alarm
 * registration itself goes through AlertClockUnit, and schedule lookup through DbUnit.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import java.util.Calendar;
import java.util.List;

public class ReceiverUnit extends BroadcastReceiver {

  public static final String LOG_TAG = "VoiceSchedule-ReceiverUnit";
  /**
   * Set at the start of every onReceive so that initialRegist can use the context of the broadcast
   * being handled.
   */
  private Context ctx;

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(LOG_TAG, "onReceive()--intent.getAction()=" + intent.getAction());
    ctx = context;
    if ("com.velretix.myprogram.voiceschedule.SET_DAY_ALERT".equals(intent
        .getAction())) {
      registDayEnd(context, intent);
    } else if ("com.velretix.myprogram.voiceschedule.SET_CLOCK_ALERT".equals(intent
        .getAction())) {
      Intent alertIntent = new Intent(context, MainActivity.class);
      alertIntent.setAction("com.velretix.myprogram.voiceschedule.FROM_RECEIVER");
      alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The alarm's own extras are forwarded, with view_name added so that MainActivity knows
      // which view to show.
      Bundle bundle = intent.getExtras();
      bundle.putString("view_name", "UnlockAlertMyView");
      alertIntent.putExtras(bundle);
      context.startActivity(alertIntent);
    } else if ("android.intent.action.DATE_CHANGED".equals(intent.getAction())
        || "android.intent.action.TIME_SET".equals(intent.getAction())
        || "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
      // These three system actions all rebuild the alarm set from the database.
      initialRegist();
    }

  }

  /**
   * Registers the day-end check relative to the current time, then re-arms schedules that have not
   * occurred as of one minute from now. Example: a broadcast at 09:30:20 queries with 09:31:20.
   */
  private void initialRegist() {
    AlertClockUnit acu = new AlertClockUnit(ctx);
    // set regiest tomorrow 00:00:00 for check if add a new day
    acu.registDayEnd(Calendar.getInstance().getTime());
    // set regiest today and now for find out all schedule should be relarm
    Calendar now = Calendar.getInstance();
    now.add(Calendar.MINUTE, 1);
    List<ScheduleModel> list =
        DbUnit.getInstance(ctx)
            .getTheDayNotOccurSchedule(now.getTime());
    acu.registAlert(list);
  }

  /**
   * Called only from the SET_DAY_ALERT branch, so the date shift always applies. Example: run at
   * 23:59:58 on the 5th, cal becomes 00:00:00 on the 6th (milliseconds are left as they were).
   */
  private void registDayEnd(Context context, Intent intent) {
    DbUnit dbunit = DbUnit.getInstance(context);
    Calendar cal = Calendar.getInstance();
    if ("com.velretix.myprogram.voiceschedule.SET_DAY_ALERT".equals(intent
        .getAction())) {
      // 此註冊用來查今天有沒有新增的行程,
      // 或是過了0:00查明天是否有新增行程,所以時間要抓明天
      cal.add(Calendar.DATE, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    // The same moment drives both the schedule query and the next day-end registration.
    List<ScheduleModel> list = dbunit.getTheDayNotOccurSchedule(cal.getTime());
    AlertClockUnit acu = new AlertClockUnit(context);
    acu.registAlert(list);
    // set regiest tomorrow 00:00:00 for check if add a new day
    acu.registDayEnd(cal.getTime());
  }
}
