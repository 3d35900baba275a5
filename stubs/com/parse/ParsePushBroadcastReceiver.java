// Stands in for the Parse SDK and its server (the hosted service is shut down). Receives the
// pushes ParsePush delivers on this device: shows each as a notification whose tap comes back
// here as com.parse.push.intent.OPEN.
package com.parse;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
	public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";
	public static final String KEY_PUSH_DATA = "com.parse.Data";
	private static final String TAG = "ParsePushReceiver";
	private static final String CHANNEL_ID = "parse_push";
	private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 1000);

	/**
	 * Only RECEIVE and OPEN are handled here; the SDK's receiver also handles
	 * com.parse.push.intent.DELETE through onPushDismiss, which this stub lacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_PUSH_RECEIVE.equals(action)) {
			showNotification(context, intent);
		} else if (ACTION_PUSH_OPEN.equals(action)) {
			onPushOpen(context, intent);
		}
	}

	/** The activity the default onPushOpen starts: the app's launch activity, or null. */
	protected Class<? extends Activity> getActivity(Context context, Intent intent) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null || launch.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			return null;
		}
	}

	/**
	 * Unlike the SDK, which opens the push data's uri field when it has one, this always starts
	 * the activity from getActivity.
	 */
	protected void onPushOpen(Context context, Intent intent) {
		Class<? extends Activity> activity = getActivity(context, intent);
		if (activity == null) {
			return;
		}
		Intent start = new Intent(context, activity);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			start.putExtras(extras);
		}
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}

	private void showNotification(Context context, Intent intent) {
		JSONObject data;
		try {
			String json = intent.getStringExtra(KEY_PUSH_DATA);
			data = json == null ? new JSONObject() : new JSONObject(json);
		} catch (JSONException e) {
			Log.w(TAG, "push data is not JSON", e);
			return;
		}
		int id = NEXT_ID.incrementAndGet();
		Intent open = new Intent(ACTION_PUSH_OPEN);
		open.setPackage(context.getPackageName());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			open.putExtras(extras);
		}
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int icon = context.getApplicationInfo().icon;

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// A push with no title gets an empty title here, where the SDK falls back to the app's
		// label.
		builder.setContentTitle(data.optString("title"))
				.setContentText(data.optString("alert"))
				.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
