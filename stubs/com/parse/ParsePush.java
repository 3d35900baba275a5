// Stands in for the Parse SDK and its server (the hosted service is shut down). Channels live on
// this device's installation in the server's store. A push reaches this device when its stored
// installation is subscribed to one of the push's channels: it then arrives as the broadcast
// com.parse.push.intent.RECEIVE to this app. Other channels belong to devices not here.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParsePush {
	private static final String TAG = "ParsePush";

	private List<String> channels;
	private JSONObject data = new JSONObject();

	public ParsePush() {
	}

	public static void subscribeInBackground(final String channel) {
		ParseStore.background(() -> changeChannels(channel, true));
	}

	public static void unsubscribeInBackground(final String channel) {
		ParseStore.background(() -> changeChannels(channel, false));
	}

	private static void changeChannels(String channel, boolean subscribe) {
		synchronized (ParseStore.LOCK) {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			List<Object> list = installation.getList("channels");
			if (list == null) {
				list = new ArrayList<Object>();
			}
			while (list.remove(channel)) {
				// drop every copy
			}
			if (subscribe) {
				list.add(channel);
			}
			installation.put("channels", list);
			try {
				installation.save();
			} catch (ParseException e) {
				Log.w(TAG, "cannot save the channels", e);
			}
		}
	}

	/** Null (never set) means every device. */
	public void setChannels(Collection<String> channels) {
		this.channels = channels == null ? null : new ArrayList<String>(channels);
	}

	public void setData(JSONObject data) {
		this.data = data != null ? data : new JSONObject();
	}

	public void send() throws ParseException {
		final Context context = Parse.context();
		synchronized (ParseStore.LOCK) {
			JSONObject installation = ParseInstallation.storedCurrent();
			if (installation == null || !subscribed(installation.optJSONArray("channels"))) {
				return;
			}
		}
		final Intent intent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString());
		ParseStore.onMain(() -> context.sendBroadcast(intent));
	}

	public void sendInBackground() {
		ParseStore.background(() -> {
			try {
				send();
			} catch (ParseException e) {
				Log.w(TAG, "sendInBackground failed", e);
			}
		});
	}

	private boolean subscribed(JSONArray subscribedTo) {
		if (channels == null) {
			return true;
		}
		if (subscribedTo == null) {
			return false;
		}
		for (int i = 0; i < subscribedTo.length(); i++) {
			if (channels.contains(subscribedTo.opt(i))) {
				return true;
			}
		}
		return false;
	}
}
