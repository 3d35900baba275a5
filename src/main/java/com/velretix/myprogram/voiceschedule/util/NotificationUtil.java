/*
 * Shows the alert for the schedule whose id the intent carries. It loads that schedule through
 * DbUnit and posts a notification that opens MainActivity with the incoming extras. It then plays
 * the schedule's voice recording when one is set.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

public class NotificationUtil {
	public static final String LOG_TAG = "VoiceSchedule-NotificationUtil";
	/**
	 * A fixed id, so each new alert replaces the one already shown.
	 */
	public static final int NOTIFICATION_ID = R.string.app_name;
	private static NotificationManager mNotificationManager;

	public static void sendNotification(Context ctx, Intent fromIntent) {
		// A missing schedule_id extra reads as 0; an intent with no extras throws here.
		int input_schedule_id = fromIntent.getExtras().getInt("schedule_id");

		// to get schedule
		ScheduleModel model = DbUnit.getInstance(ctx).getScheduleById(input_schedule_id);

		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setAction("com.velretix.myprogram.voiceschedule.FROM_NOTIFITY");
		// Copies view_name and schedule_id so MainActivity learns which schedule was tapped.
		intent.putExtras(fromIntent.getExtras());

		String titleContent;
		// An empty title falls back to the default_title string.
		if (!"".equals(model.getTitle()))
			titleContent = model.getTitle();
		else
			titleContent = ctx.getString(R.string.default_title);

		// Sent only once (FLAG_ONE_SHOT); one not yet sent takes these extras (FLAG_UPDATE_CURRENT).
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(ctx.getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(titleContent))
				.setContentText(titleContent);

		mBuilder.setContentIntent(contentIntent);

		Log.d(LOG_TAG, "mNotificationManager.notify");
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		// 播放語音訊息
		PlayVoiceUtil playVoiceUtil = new PlayVoiceUtil(ctx, null);
		// Plays only when the schedule has a voice path.
		if (model.getVoicePath() != null)
			playVoiceUtil.startPlaying(model.getVoicePath(), true);
	}
}
