/*
 * Finds a group by a pair of five-character codes and adds the current user to it. onClick checks
 * each field's length, then on a background thread searches with ParseUnit.searchGroupByPassword
 * and checks whether the user's facebookId is already in the group's userInGroupID list. If it is
 * not, the user joins; either way one result message goes to the handler. The dialog closes as
 * soon as the thread starts.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;

import java.util.List;

public class PopupJoinGroup extends Dialog implements View.OnClickListener {
	private final static String LOG_TAG = "VoiceSchedule-PopupJoinGroup";
	private BaseActivity baseActivity;
	private EditText password1;
	private EditText password2;
	private Button joinGroup;
	/**
	 * Used for the search; the join step creates its own ParseUnit.
	 */
	private ParseUnit parseUnit;

	public PopupJoinGroup(BaseActivity baseActivity, int theme) {
		super(baseActivity, theme);
		this.baseActivity = baseActivity;
		parseUnit = new ParseUnit(baseActivity);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// init runs here because the fields only exist once the layout has been set.
		init();
	}

	private void init() {
		password1 = findViewById(R.id.password1);
		password2 = findViewById(R.id.password2);
		joinGroup = findViewById(R.id.join_group);
		joinGroup.setOnClickListener(this);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Each field must be exactly 5 characters, so "1234" and "123456" are both rejected. The
		// first field is checked first, so only one alert is shown at a time.
		if (password1.getEditableText().toString().length() != 5) {
			Message msg = new Message();
			msg.what = 104;
			msg.obj = String.format(baseActivity.getString(R.string.alert_password_length_not_enough),
					baseActivity.getString(R.string.join_group_password1_title));
			baseActivity.myHandler.sendMessage(msg);
		} else if (password2.getEditableText().toString().length() != 5) {
			Message msg = new Message();
			msg.what = 104;
			msg.obj = String.format(baseActivity.getString(R.string.alert_password_length_not_enough),
					baseActivity.getString(R.string.join_group_password2_title));
			baseActivity.myHandler.sendMessage(msg);
		} else {
			// Message 1 is sent before the search. Message 2 is sent by this code only on the
			// not-found and already-member paths, not after a join.
			baseActivity.myHandler.sendEmptyMessage(1);

			new Thread() {
				@Override
				public void run() {
					ParseObject parseGroup = parseUnit.searchGroupByPassword(password1.getEditableText().toString(), password2
							.getEditableText().toString());

					Message msg = new Message();
					if (parseGroup != null) {

						List<String> userList = parseGroup.getList("userInGroupID");
						String fbId = ParseUser.getCurrentUser().getString("facebookId");
						boolean alreadyInUserList = false;
						// A linear scan of the member ids for the current user's facebookId.
						for (String userId : userList) {
							if (fbId.equals(userId)) {
								alreadyInUserList = true;
								break;
							}
						}

						if (!alreadyInUserList) {
							// The success text is queued and sent after joinParseGroup returns.
							msg.what = 102;
							msg.obj = baseActivity.getString(R.string.toast_show_join_group_success);
							new ParseUnit(baseActivity).joinParseGroup(parseGroup);
						} else {
							msg.what = 104;
							msg.obj = baseActivity.getString(R.string.join_group_already_in_user_group);
							baseActivity.myHandler.sendEmptyMessage(2);
						}

					} else {
						msg.what = 104;
						msg.obj = baseActivity.getString(R.string.alert_no_group_be_found_by_password1_and_password2);
						baseActivity.myHandler.sendEmptyMessage(2);
					}
					// Sends the single message that whichever branch filled in.
					baseActivity.myHandler.sendMessage(msg);

				}
			}.start();

			// Closes the dialog without waiting for the search thread.
			dismiss();
		}

	}

}
