/*
 * Shows the current user's Facebook friends as a checklist and sends the checked ones a schedule.
 * doOnCreate copies the launching intent's extras into fields: schedule model, earlier
 * ParseObject, group and mode flags. doOnStart fills the shared JSONArray list from one of three
 * sources: the user's "friends_list", a background Facebook query, or a fetched group's
 * "userInGroup". Each source ends by posting R.string.update_friend_list_finish to
 * baseActivity.myHandler, and doHandleMessage then builds one row per entry. onClick turns the
 * checked rows into a push notification or a Facebook feed post; background threads only write
 * list or post messages, and views are updated from doHandleMessage.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.FBUnit;
import com.velretix.myprogram.voiceschedule.util.SendPushNotificationUnit;
import com.velretix.myprogram.voiceschedule.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMyView extends MyView implements View.OnClickListener {
	/**
	 * Message code whose obj is a Pair of a row's image view and its loaded bitmap.
	 */
	private final static int HANDLE_SHOW_PICTURE = 50001;
	FBUnit fbUnit;
	LinearLayout content;
	Button checkAll;
	/**
	 * Friend entries as JSON objects; fillFriendsListToView reads "facebookId", "name" and
	 * "picture" from each. Worker threads or generatorFriendsFromParseUser assign it, and it is
	 * read only after the finish message.
	 */
	JSONArray list;
	ScheduleModel model;
	/**
	 * One checkbox per row, in row order. Each row view's tag is its index here, and each
	 * checkbox's tag is its JSON entry.
	 */
	List<CheckBox> checkboxList = new ArrayList<CheckBox>();

	ParseObject pObject;
	ParseObject parseGroup;
	/**
	 * Ends up true only when the "friendsInstallApp" extra is true, because getBoolean returns
	 * false for a missing key. It chooses push versus feed post in onClick and the tab in
	 * getActiveTabInt.
	 */
	boolean friendsInstallApp = true;
	Button share;
	/**
	 * View-only mode: rows show no checkboxes, check-all is hidden, and the share button just
	 * closes.
	 */
	boolean checkFriends = false;

	public FriendsMyView(BaseActivity baseActivity) {
		super(baseActivity);
		fbUnit = FBUnit.getInstance(baseActivity);
	}

	@Override
	public void doOnDestroy() {

	}

	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		Intent intent = baseActivity.getIntent();
		setViewByLayoutId(R.layout.friends);
		Bundle bundle = intent.getExtras();
		// getInt returns 0 for a missing key, so 0 means no schedule and model stays null.
		if (bundle.getInt("schedule_id") != 0) {
			model = dbUnit.getScheduleById(bundle.getInt("schedule_id"));
		}
		if (!bundle.getBoolean("friendsInstallApp")) {
			friendsInstallApp = false;
		}
		if (bundle.getBoolean("haveOldData")) {
			// The object arrives through a static field, which is cleared so it is taken only
			// once.
			pObject = BaseActivity.TEMP_PARSE_OBJECT;
			BaseActivity.TEMP_PARSE_OBJECT = null;
		}
		if (bundle
				.getString("com.velretix.myprogram.voiceschedule.parseobject.group.id") != null) {
			parseGroup = ParseObjectLocalDbUnit.getInstance()
					.getParseObjectFromObjectId(
							"group",
							bundle.getString("com.velretix.myprogram.voiceschedule.parseobject.group.id"));
		}

		content = view.findViewById(R.id.content);
		share = view.findViewById(R.id.share);
		share.setOnClickListener(this);
		checkAll = view.findViewById(R.id.check_all);
		checkAll.setOnClickListener(this);
		// The tag holds what the next check-all click applies: true checks every row.
		checkAll.setTag(true);
		currentUser = ParseUser.getCurrentUser();
		if (bundle.getBoolean("checkFriends")) {
			checkFriends = true;
			checkAll.setVisibility(View.GONE);
			share.setText(android.R.string.ok);
		}
	}

	@Override
	public void doOnStart() {
		// checkFriends is tested before the login check, so view-only mode lists stored friends
		// even when FBUnit.isLogin() is false.
		if (checkFriends) {
			generatorFriendsFromParseUser();
		} else if (FBUnit.isLogin()) {
			if (parseGroup == null) {
				if (friendsInstallApp) {
					generatorFriendsFromParseUser();
				} else {
					baseActivity.showProgressDialog();
					// The Facebook query runs on its own thread; rows are built only after its
					// finish message arrives.
					new Thread() {
						@Override
						public void run() {
							list = fbUnit.getFriendsListWhoNoUseApp();
							baseActivity.myHandler
									.sendEmptyMessage(R.string.update_friend_list_finish);
						}
					}.start();
					if (!checkFriends) {
						share.setText(R.string.tell_friends);
					}
				}
			} else {
				baseActivity.showProgressDialog();

				new Thread() {
					@Override
					public void run() {
						try {
							// Refreshes the group before reading its members. If fetch throws,
							// list keeps its earlier value, and a null list leaves the view empty.
							parseGroup.fetch();
							list = new JSONArray();
							JSONArray userList = parseGroup
									.getJSONArray("userInGroup");
							for (int i = 0; i < userList.length(); i++) {
								JSONObject user = userList.getJSONObject(i);
								// Skips the current user by comparing facebookId, then adds a
								// Graph API picture URL built from the member's id.
								if (!user.getString("facebookId").equals(
										currentUser.getString("facebookId"))) {
									user.put(
											"picture",
											String.format(
													"https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1",
													user.getString("facebookId")));

									list.put(user);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent even after an exception, so the progress dialog is always hidden.
						baseActivity.myHandler
								.sendEmptyMessage(R.string.update_friend_list_finish);
					}
				}.start();
			}
		} else {
			baseActivity.showAlert(
					getString(R.string.alert_please_login_first),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(baseActivity,
									MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("view_name", "SettingMyView");
							baseActivity.startActivity(intent);
							baseActivity.finish();
						}
					});
		}
	}

	private void generatorFriendsFromParseUser() {
		try {
			// Parsing the string form builds a new array, so adding "picture" leaves the user's
			// stored "friends_list" unchanged.
			list = new JSONArray(currentUser.getJSONArray("friends_list")
					.toString());
			for (int i = 0; i < list.length(); i++) {
				JSONObject object = list.getJSONObject(i);
				object.put(
						"picture",
						String.format(
								"https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1",
								object.getString("facebookId")));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Sent on success and on JSON failure alike; a failure before list is assigned leaves its
		// earlier value.
		baseActivity.myHandler.sendEmptyMessage(R.string.update_friend_list_finish);
	}

	@Override
	public void doOnResume() {
	}

	@Override
	public void doOnPause() {
	}

	@Override
	public void onClick(View v) {
		if (v == checkAll) {
			// Example: tag true checks every box, shows the uncheck label and stores false, so the
			// next click unchecks them all.
			boolean checkStatus = (Boolean) checkAll.getTag();
			for (CheckBox c : checkboxList) {
				c.setChecked(checkStatus);
			}
			if (checkStatus) {
				checkAll.setText(R.string.uncheck_all_friends);
			} else {
				checkAll.setText(R.string.check_all_friends);
			}
			checkAll.setTag(!checkStatus);
		} else if (v == share) {
			if (!checkFriends) {
				boolean someOneBeChecked = false;
				for (CheckBox c : checkboxList) {
					if (c.isChecked()) {
						someOneBeChecked = true;
						break;
					}
				}
				if (someOneBeChecked) {
					// Entries for app users get a push. A non-null pObject means an existing
					// shared schedule is updated; otherwise model is sent.
					if (friendsInstallApp) {
						SendPushNotificationUnit unit = new SendPushNotificationUnit(
								baseActivity);
						JSONArray jsonArray = new JSONArray();
						for (CheckBox c : checkboxList) {
							if (c.isChecked()) {
								jsonArray.put((JSONObject) c.getTag());
							}
						}
						if(pObject !=null){
							unit.sendPushNotificationForUpdateSchedule(jsonArray, pObject);
						}else{
							unit.sendPushNotificationForSendSchedule(jsonArray, model);
						}
						// Closes right after handing the request to SendPushNotificationUnit.
						baseActivity.finish();
					}else{
						try {
							// Joins the checked ids with a trailing comma, e.g. ids 11 and 22 give
							// "11,22,".
							StringBuilder sb = new StringBuilder();
							for (CheckBox checkBox : checkboxList) {
								if(checkBox.isChecked()){
									sb.append(((JSONObject)checkBox.getTag()).getString("facebookId"));
									sb.append(",");
								}
							}
							if(sb.length() >0){
								fbUnit.feedPostToTellFriends(sb.toString());
							}
						}  catch (JSONException e) {
							// A JSON failure while collecting ids posts the post_fail text to the
							// handler instead of posting.
							Message msg = new Message();
							msg.what = 104;
							msg.obj = getString(R.string.post_fail);
							baseActivity.myHandler.sendMessage(msg);
							e.printStackTrace();
						}
					}
				} else {
					baseActivity
							.showAlert(getString(R.string.alert_no_friend_check));
				}
			} else {
				baseActivity.finish();
			}
		} else {
			// A friend row was clicked: toggle its checkbox
			if (v.getTag() != null) {
				// The tag was set to this row's checkbox index in fillFriendsListToView.
				int index = Integer.parseInt(v.getTag().toString());
				checkboxList.get(index).setChecked(
						!checkboxList.get(index).isChecked());
			}
		}
	}

	@Override
	public void doHandleMessage(Message msg) {
		switch (msg.what) {
		case HANDLE_SHOW_PICTURE:
			@SuppressWarnings("unchecked")
			Pair<CircleImageView, Bitmap> pair = (Pair<CircleImageView, Bitmap>) msg.obj;
			pair.first.setImageBitmap(pair.second);
			break;
		case R.string.update_friend_list_finish:
			baseActivity.hideProgressDialog();
			fillFriendsListToView();
			break;
		}
	}

	private void fillFriendsListToView() {
		// Both are cleared together, so row indexes restart at 0 and stay aligned with
		// checkboxList.
		content.removeAllViews();
		checkboxList.clear();

		if (list != null) {
			if (list.length() != 0) {
				for (int i = 0; i < list.length(); i++) {
					try {
						final JSONObject object = list.getJSONObject(i);
						View view = layoutInflater
								.inflate(R.layout.friend_item, null);
						view.setOnClickListener(this);
						// Equals the index this row's checkbox receives when it is added just
						// below.
						view.setTag(checkboxList.size());
						CheckBox checkBox = view
								.findViewById(R.id.check_friend);
						checkBox.setTag(object);
						checkboxList.add(checkBox);
						// Hidden rather than removed: the checkbox still exists, so checkboxList
						// indexes stay valid.
						if (checkFriends) {
							checkBox.setVisibility(View.INVISIBLE);
						}
						if (pObject != null) {
							// Rows whose channel, "fb" + facebookId, is in "shareTo" start checked.
							List<String> shared = pObject
									.getList("shareTo");
							for (String fbId : shared) {
								if (fbId != null
										&& fbId.equals("fb" + object
												.getString("facebookId"))) {
									checkBox.setChecked(true);
									break;
								}
							}

						}

						TextView name = view
								.findViewById(R.id.friend_name);
						name.setText(object.getString("name"));
						final CircleImageView userPic = view
								.findViewById(R.id.user_pic);
						// Each picture loads on its own thread. The bitmap is handed back through
						// HANDLE_SHOW_PICTURE so that setImageBitmap runs in doHandleMessage.
						new Thread() {
							@Override
							public void run() {
								try {
									String url = object.getString("picture");
									String name = object.getString("name");
									Bitmap bitmap = fbUnit.getFacebookPic(name,
											url);
									Pair<CircleImageView, Bitmap> pair = Pair
											.create(userPic, bitmap);
									Message msg = new Message();
									msg.what = HANDLE_SHOW_PICTURE;
									msg.obj = pair;
									baseActivity.myHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.start();

						content.addView(view);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if( pObject == null){
					// With the tag set to true, this click checks every row and flips the tag to
					// false. An existing share (pObject) keeps only its "shareTo" preselection
					// instead.
					checkAll.setTag(true);
					checkAll.performClick();
				}
			} else {
				Message msg = new Message();
				msg.what = 103;
				// An empty list gets a message naming its source: no app-using friends, or no
				// other group members.
				if (parseGroup == null) {
					msg.obj = getString(R.string.alert_no_use_app_friends);
				} else {
					msg.obj = getString(R.string.alert_no_user_in_group_to_share_schedule);
				}
				baseActivity.myHandler.sendMessage(msg);

			}
		}

	}

	@Override
	public int getActiveTabInt() {
		// App-user sharing highlights the schedule tab; feed posting highlights the settings tab.
		return friendsInstallApp ? R.id.tab_schedule : R.id.tab_setting;
	}

	@Override
	public void doOnActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is passed to ParseFacebookUtils only for this request code, and the activity
		// closes for any result.
		if (requestCode == 32665) {
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode,
					data);
		}
		baseActivity.finish();

	}
}
