/*
 * Lets the current user hand ownership of a group to another member. init builds a list of the
 * group's members other than the current user and adds a picture address to each, then
 * fillFriendsListToView inflates one row per member, loading each picture on its own thread.
 * Tapping a row stores its hidden radio button in selected and asks for confirmation. A positive
 * answer runs a background thread that refetches the group, writes the new owner's id and name,
 * saves it remotely and locally, and sends a push notification. The three-argument constructor
 * must be used, because init reads parseGroup and the picture threads use fbUnit.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.util.FBUnit;
import com.velretix.myprogram.voiceschedule.util.SendPushNotificationUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupForChangeOwner extends Dialog implements View.OnClickListener {
	private static final String LOG_TAG = "VoiceSchedule-PopupForChangeOwner";

	private BaseActivity baseActivity;

	private RadioGroup content;
	private RadioButton selected;
	/**
	 * Members other than the current user; both the rows and the lookup after confirmation are
	 * built from this array.
	 */
	private JSONArray userListWithNoOwner;
	private ParseObject parseGroup;
	private FBUnit fbUnit;

	public PopupForChangeOwner(BaseActivity baseActivity, int theme) {
		super(baseActivity, theme);
		this.baseActivity = baseActivity;
	}

	public PopupForChangeOwner(BaseActivity baseActivity, int theme, ParseObject parseGroup) {
		super(baseActivity, theme);
		this.baseActivity = baseActivity;
		this.parseGroup = parseGroup;
		fbUnit = FBUnit.getInstance(baseActivity);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// init runs here because findViewById only finds views once the layout has been set.
		init();
	}

	private void init() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		userListWithNoOwner = new JSONArray();
		JSONArray userList = parseGroup.getJSONArray("userInGroup");
		content = findViewById(R.id.content);

		for (int i = 0; i < userList.length(); i++) {
			try {
				// Entries whose facebookId matches the current user's are skipped, so a group of
				// three that includes the current user yields two rows.
				if (!currentUser.getString("facebookId").equals(userList.getJSONObject(i).getString("facebookId"))) {
					JSONObject jObject = userList.getJSONObject(i);
					// The address is built from the member's facebookId and put on the same JSON
					// object that getJSONObject returns from the group's array.
					jObject.put("picture", String.format("https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1",
							jObject.getString("facebookId")));
					userListWithNoOwner.put(jObject);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		fillFriendsListToView();
	}

	private void fillFriendsListToView() {

		content.removeAllViews();

		if (userListWithNoOwner != null) {
			// With no other members, message 104 carrying the alert text goes to the handler and
			// the dialog closes at once.
			if (userListWithNoOwner.length() == 0) {
				Message msg = new Message();
				msg.what = 104;
				msg.obj = baseActivity.getString(R.string.alert_no_user_in_group);
				baseActivity.myHandler.sendMessage(msg);
				dismiss();
			} else {
				LayoutInflater layoutInflater = (LayoutInflater) baseActivity.getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < userListWithNoOwner.length(); i++) {
					try {
						final JSONObject object = userListWithNoOwner.getJSONObject(i);
						View view = layoutInflater.inflate(R.layout.transform_owner_item, null);
						// The radio button carries the facebookId as its tag, and the row carries
						// the radio button, so onClick can get from a tapped row to its id.
						view.setOnClickListener(this);
						RadioButton radioButton = view.findViewById(R.id.check_friend);
						radioButton.setTag(object.getString("facebookId"));
						view.setTag(radioButton);
						// The radio button is hidden and only holds the id tag.
						radioButton.setVisibility(View.INVISIBLE);
						TextView name = view.findViewById(R.id.friend_name);
						name.setText(object.getString("name"));
						final CircleImageView userPic = view.findViewById(R.id.user_pic);

						// Fetching the bitmap blocks, so it runs off the UI thread, and the result
						// is posted back with runOnUiThread because views must be changed on the
						// UI thread.
						new Thread() {
							public void run() {
								try {
									String url = object.getString("picture");
									String name = object.getString("name");
									final Bitmap bitmap = fbUnit.getFacebookPic(name, url);
									baseActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											userPic.setImageBitmap(bitmap);
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							};
						}.start();

						content.addView(view);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		TextView name = v.findViewById(R.id.friend_name);
		// selected is read later by the confirmation thread in checkTransformOwner.
		selected = (RadioButton) v.getTag();
		baseActivity.showAlertWithTwoButton(String.format(baseActivity.getString(R.string.alert_transform_owner_title), name.getText()),
				baseActivity.getString(R.string.alert_transform_owner_content), checkTransformOwner);
	}

	private DialogInterface.OnClickListener checkTransformOwner = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {

				// Message 1 is sent before the work and message 2 after the try block, so the
				// handler gets message 2 on both success and failure.
				baseActivity.myHandler.sendEmptyMessage(1);

				new Thread() {
					public void run() {
						String id = selected.getTag().toString();
						try {
							JSONObject newOwner = null;
							// Finds the member by the tag id. If none matches, nothing is saved,
							// but message 2 is still sent.
							for (int i = 0; i < userListWithNoOwner.length(); i++) {
								if (id.equals(userListWithNoOwner.getJSONObject(i).getString("facebookId"))) {
									newOwner = userListWithNoOwner.getJSONObject(i);
									break;
								}
							}
							if (newOwner != null) {
								// Strips the field added in init, so the object passed to the push
								// call has only the member's own fields.
								newOwner.remove("picture");

								// Refreshes the group from the server before the owner fields are
								// changed, so save writes onto current data.
								parseGroup.fetch();

								parseGroup.put("ownerId", newOwner.getString("facebookId"));
								parseGroup.put("ownerName", newOwner.getString("name"));
								parseGroup.save();

								// Runs only after save returns. If save throws, the local copy and
								// the push are skipped and the catch posts message 102 with the
								// failure text.
								ParseObjectLocalDbUnit.getInstance().saveParseObjectToLocal(parseGroup);

								new SendPushNotificationUnit(baseActivity).sendPushNotificationForChangeOwner(parseGroup, newOwner, ParseUser
										.getCurrentUser().getString("username"));

								baseActivity.myHandler.sendEmptyMessage(11000);
								baseActivity.showUpdateSuccessToast();
							}

						} catch (Exception e) {
							e.printStackTrace();
							baseActivity.myHandler.obtainMessage(102, baseActivity.getString(R.string.toast_message_operate_fail)).sendToTarget();
						}

						baseActivity.myHandler.sendEmptyMessage(2);
					}
				}.start();

				// Closes the dialog right after starting the thread, without waiting for it to
				// finish.
				dismiss();
			}
		}
	};
}
