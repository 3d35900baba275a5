/*
 * Builds and sends Parse push notifications for schedule sharing, friend-list updates and group
 * events. Recipients are usually wrapped as JSON objects with a facebookId and turned into channel
 * names by ParseUnit.convertFriendsToChannel. The push data is a JSONObject keyed by the constants
 * below, and the text comes from the activity's string resources. Six of the eight methods do
 * their work on a new thread, while the password-change and delete-group methods run on the
 * caller's thread. The two schedule-sharing methods report success to the activity's handler as
 * message 102 and then finish the activity.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.os.Message;

import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPushNotificationUnit {
	BaseActivity baseActivity;
	/**
	 * Keys of the push data object; title, alert and action are filled from resources and action
	 * strings below.
	 */
	public static final String NOTIFICATION_JSON_DATA_TITLE = "title";
	public static final String NOTIFICATION_JSON_DATA_ALERT = "alert";
	public static final String NOTIFICATION_JSON_DATA_ACTION = "action";
	/**
	 * Custom key that carries the Parse object id of the group concerned.
	 */
	public static final String NOTIFICATION_JSON_DATA_EXTRA_DATA = "tcjExtraData";

	public SendPushNotificationUnit(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	/**
	 * Does nothing for a null or empty array. Otherwise it first stores the schedule for those
	 * friends through ParseUnit and pushes only if that returned an object. Any exception is sent
	 * to the handler as message 104 carrying the exception's message.
	 */
	public void sendPushNotificationForSendSchedule(final JSONArray jArray,
			final ScheduleModel model) {
		if (jArray != null && jArray.length() > 0) {
			new Thread() {
				public void run() {
					try {
						ParseUnit pUnit = new ParseUnit(baseActivity);
						ParseObject pObject = pUnit.addScheduleToParse(jArray,
								model);

						if (pObject != null) {
							ParsePush push = new ParsePush();
							// The current user's name field fills the format placeholder in the
							// title.
							ParseUser user = ParseUser.getCurrentUser();
							JSONObject data = new JSONObject();
							data.put(
									NOTIFICATION_JSON_DATA_TITLE,
									String.format(
											baseActivity
													.getString(R.string.notification_share_schedule_to_friends),
											user.getString("name")));
							data.put(
									NOTIFICATION_JSON_DATA_ALERT,
									baseActivity
											.getString(R.string.notification_alert_check_schedule));
							data.put(
									NOTIFICATION_JSON_DATA_ACTION,
									"com.velretix.myprogram.voiceschedule.shareSchedule");

							push.setChannels(ParseUnit
									.convertFriendsToChannel(jArray));
							push.setData(data);
							// Sending happens in the background, so the success message below does
							// not wait for delivery.
							push.sendInBackground();
							Message msg = new Message();
							msg.what = 102;
							msg.obj = baseActivity
									.getString(R.string.alert_share_schedule_success);
							baseActivity.myHandler.sendMessage(msg);
							baseActivity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 104;
						msg.obj = e.getMessage();
						baseActivity.myHandler.sendMessage(msg);
					}
				};
			}.start();
		}
	}

	/**
	 * The caller supplies channel names directly. send() blocks, but only this worker thread, and
	 * failures are only logged.
	 */
	public void sendPushNotificationForUpdateFriendsList(
			final List<String> channels) {
		if (channels != null && channels.size() > 0) {
			new Thread() {
				public void run() {
					try {
						ParseUser user = ParseUser.getCurrentUser();
						ParsePush push = new ParsePush();
						JSONObject data = new JSONObject();
						data.put(
								NOTIFICATION_JSON_DATA_TITLE,
								String.format(
										baseActivity
												.getString(R.string.notification_your_friends_installed_all),
										user.getString("name")));
						data.put(
								NOTIFICATION_JSON_DATA_ALERT,
								baseActivity
										.getString(R.string.notification_alert_update_friends_list));
						data.put(NOTIFICATION_JSON_DATA_ACTION,
								"com.velretix.myprogram.voiceschedule.updateFriends");

						push.setChannels(channels);
						push.setData(data);
						push.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Updates the shared schedule with the new friend array, then pushes only to converted
	 * channels that do not equal any id in downloadUserIds. Example: channels [a, b, c] with
	 * downloadUserIds [b] gives a push to [a, c].
	 */
	public void sendPushNotificationForUpdateSchedule(final JSONArray jArray,
			final ParseObject pObject) {
		if (jArray != null && pObject != null && jArray.length() > 0) {
			new Thread() {
				public void run() {
					try {
						ParseObject pObjectNew = ParseUnit.updateParseObject(
								pObject, jArray);
						if (pObjectNew != null) {
							List<String> downloadIds = pObjectNew
									.getList("downloadUserIds");
							List<String> usersNeedNotification = ParseUnit
									.convertFriendsToChannel(jArray);
							// skip users who already downloaded the schedule
							for (Iterator<String> iter = usersNeedNotification
									.iterator(); iter.hasNext();) {
								boolean hadDownload = false;
								String id = iter.next();
								for (String downloadId : downloadIds) {
									if (downloadId != null
											&& downloadId.equals(id)) {
										hadDownload = true;
										break;
									}
								}
								if (hadDownload) {
									// Removal goes through the iterator so that the list can
									// shrink while it is being walked.
									iter.remove();
								}
							}
							// When everyone has already downloaded, no push is sent, but message
							// 102 and finish still follow.
							if (usersNeedNotification.size() > 0) {
								ParsePush push = new ParsePush();
								ParseUser user = ParseUser.getCurrentUser();
								JSONObject data = new JSONObject();
								data.put(
										NOTIFICATION_JSON_DATA_TITLE,
										String.format(
												baseActivity
														.getString(R.string.notification_share_schedule_to_friends),
												user.getString("name")));
								data.put(
										NOTIFICATION_JSON_DATA_ALERT,
										baseActivity
												.getString(R.string.notification_alert_check_schedule));
								data.put(
										NOTIFICATION_JSON_DATA_ACTION,
										"com.velretix.myprogram.voiceschedule.shareSchedule");

								push.setChannels(usersNeedNotification);
								push.setData(data);
								push.sendInBackground();
							}
							Message msg = new Message();
							msg.what = 102;
							msg.obj = baseActivity
									.getString(R.string.alert_share_schedule_success);
							baseActivity.myHandler.sendMessage(msg);
							baseActivity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Runs on the caller's thread and notifies only the owner. Unlike the other methods, it sets
	 * no action key.
	 */
	public void sendPushNotificationForChangePasswordBySystem(
			String ownerId, final String groupName) {
		if (ownerId != null) {
			try {
				JSONArray userArray = new JSONArray();
				JSONObject user = new JSONObject();
				user.put("facebookId", ownerId);
				userArray.put(user);
				ParsePush push = new ParsePush();
				JSONObject data = new JSONObject();
				data.put(
						NOTIFICATION_JSON_DATA_TITLE,
						String.format(
								baseActivity
										.getString(R.string.notification_password_changed_by_system),
								groupName));
				data.put(
						NOTIFICATION_JSON_DATA_ALERT,
						baseActivity
								.getString(R.string.notification_alert_refresh_group_page));

				push.setChannels(ParseUnit.convertFriendsToChannel(userArray));
				push.setData(data);
				push.sendInBackground();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Notifies the group's owner, taken from its ownerId field, that someone is waiting for
	 * approval. The group's object id goes in the extra data.
	 */
	public void sendPushNotificationForOwnerForSomeJoinGroupForAllow(
			final ParseObject parseGroup) {
		if (parseGroup != null) {
			new Thread() {
				public void run() {
					try {
						JSONArray toUserArray = new JSONArray();
						JSONObject toUser = new JSONObject();
						toUser.put("facebookId",
								parseGroup.getString("ownerId"));
						toUserArray.put(toUser);

						List<String> targetUserList = ParseUnit
								.convertFriendsToChannel(toUserArray);
						// The converted list can still come back empty, and in that case no push
						// is built.
						if (targetUserList.size() > 0) {
							ParsePush push = new ParsePush();
							JSONObject data = new JSONObject();
							data.put(
									NOTIFICATION_JSON_DATA_TITLE,
									String.format(
											baseActivity
													.getString(R.string.notification_som_one_join_group_and_waiting_allow_title),
											parseGroup
													.getString("title")));
							data.put(
									NOTIFICATION_JSON_DATA_ALERT,
									baseActivity
											.getString(R.string.notification_som_one_join_group_and_waiting_allow_content));
							data.put(
									NOTIFICATION_JSON_DATA_ACTION,
									"com.velretix.myprogram.voiceschedule.someOneNeedYourAllow");
							data.put(NOTIFICATION_JSON_DATA_EXTRA_DATA,
									parseGroup.getObjectId());

							push.setChannels(targetUserList);
							push.setData(data);
							push.sendInBackground();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Wraps each id as a facebookId entry. The alert is an empty string and no action is set.
	 */
	public void sendPushNotificationForJoinGroupSuccess(
			final ParseObject parseGroup, final List<String> toUser) {
		if (toUser != null && parseGroup != null && toUser.size() > 0) {
			new Thread() {
				public void run() {
					try {
						JSONArray toUserArray = new JSONArray();
						for (String id : toUser) {
							JSONObject user = new JSONObject();
							user.put("facebookId", id);
							toUserArray.put(user);
						}

						List<String> targetUserList = ParseUnit
								.convertFriendsToChannel(toUserArray);
						if (targetUserList.size() > 0) {
							ParsePush push = new ParsePush();
							JSONObject data = new JSONObject();
							data.put(
									NOTIFICATION_JSON_DATA_TITLE,
									String.format(
											baseActivity
													.getString(R.string.notification_join_group_success_title),
											parseGroup
													.getString("title")));
							data.put(NOTIFICATION_JSON_DATA_ALERT, "");

							push.setChannels(targetUserList);
							push.setData(data);
							push.sendInBackground();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Runs on the caller's thread. Every exception, including one from a null group or a missing
	 * array, is swallowed without a log.
	 */
	public void sendPushNotificationForDeleteGroup(final ParseObject parseGroup,
			final String groupName) {
		try {
			ParseUser user = ParseUser.getCurrentUser();
			JSONArray targetUsers = new JSONArray();
			JSONArray groupUsers = parseGroup
					.getJSONArray("userInGroup");
			JSONArray waitToJoinUsers = parseGroup
					.getJSONArray("waitForYesList");

			// Example: userInGroup [me, A] and waitForYesList [B] give targets [A, B]; the current
			// user is excluded by comparing facebookId.
			for (int i = 0; i < groupUsers.length(); i++) {
				JSONObject groupUser = groupUsers.getJSONObject(i);
				if (!user.getString("facebookId").equals(
						groupUser.getString("facebookId"))) {
					targetUsers.put(groupUser);
				}
			}

			for (int i = 0; i < waitToJoinUsers.length(); i++) {
				JSONObject groupUser = waitToJoinUsers.getJSONObject(i);
				targetUsers.put(groupUser);
			}

			List<String> targetUserList = ParseUnit
					.convertFriendsToChannel(targetUsers);
			if (targetUserList.size() > 0) {
				ParsePush push = new ParsePush();
				JSONObject data = new JSONObject();
				data.put(
						NOTIFICATION_JSON_DATA_TITLE,
						String.format(
								baseActivity
										.getString(R.string.notification_title_delete_group),
								parseGroup.getString("title")));
				data.put(
						NOTIFICATION_JSON_DATA_ALERT,
						String.format(
								baseActivity
										.getString(R.string.notification_message_delete_group),
								groupName));
				data.put(NOTIFICATION_JSON_DATA_ACTION,
						"com.velretix.myprogram.voiceschedule.deleteGroup");
				data.put(NOTIFICATION_JSON_DATA_EXTRA_DATA,
						parseGroup.getObjectId());

				push.setChannels(targetUserList);
				push.setData(data);
				push.sendInBackground();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pushes to the new owner alone. The title is formatted with the group title and the old
	 * owner's name, and the action is the same one used for join approval.
	 */
	public void sendPushNotificationForChangeOwner(final ParseObject parseGroup,
			final JSONObject newOwner, final String oldOwnerName) {
		if (newOwner != null && parseGroup != null && newOwner.length() > 0) {
			new Thread() {
				public void run() {
					try {
						JSONArray newOwnerJSONArray = new JSONArray();
						newOwnerJSONArray.put(newOwner);

						List<String> targetUserList = ParseUnit
								.convertFriendsToChannel(newOwnerJSONArray);
						if (targetUserList.size() > 0) {
							ParsePush push = new ParsePush();
							JSONObject data = new JSONObject();
							data.put(
									NOTIFICATION_JSON_DATA_TITLE,
									String.format(
											baseActivity
													.getString(R.string.notification_change_owner_title),
											parseGroup
													.getString("title"),
											oldOwnerName));
							data.put(
									NOTIFICATION_JSON_DATA_ALERT,
									baseActivity
											.getString(R.string.notification_alert_change_owner));
							data.put(
									NOTIFICATION_JSON_DATA_ACTION,
									"com.velretix.myprogram.voiceschedule.someOneNeedYourAllow");
							data.put(NOTIFICATION_JSON_DATA_EXTRA_DATA,
									parseGroup.getObjectId());

							push.setChannels(targetUserList);
							push.setData(data);
							push.sendInBackground();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
}
