/*
 * Lets the user approve or deny pending requests to join a group. init reads the group's
 * waitForYesList and adds one checkbox per entry, checked by default and tagged with the
 * facebookId. The allow and deny buttons share onClick, which records the choice in isAllow and
 * shows a confirmation listing the checked names. Confirming passes the checked ids and the choice
 * to ParseUnit.processUserJoinParseGroup, then closes the dialog and finishes the activity. The
 * three-argument constructor must be used, because init reads parseGroup.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.parse.ParseObject;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PopupForWaitingYes extends Dialog implements View.OnClickListener {
	private static final String LOG_TAG = "VoiceSchedule-PopupForWaitingYes";

	private BaseActivity baseActivity;
	private ParseObject parseGroup;

	private LinearLayout content;
	private Button allow;
	private Button deny;
	private JSONArray waitingList;
	private List<CheckBox> checkBoxList;
	/**
	 * Set in onClick and read by checkJoinGroup after confirmation, so it reflects the last button
	 * pressed.
	 */
	boolean isAllow;

	public PopupForWaitingYes(BaseActivity baseActivity, int theme) {
		super(baseActivity, theme);
		this.baseActivity = baseActivity;

	}

	public PopupForWaitingYes(BaseActivity baseActivity, int theme, ParseObject parseGroup) {
		super(baseActivity, theme);
		this.baseActivity = baseActivity;
		this.parseGroup = parseGroup;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// The buttons are wired before init fills the list.
		allow = findViewById(R.id.allow);
		allow.setOnClickListener(this);
		deny = findViewById(R.id.deny);
		deny.setOnClickListener(this);

		init();
	}

	private void init() {
		waitingList = parseGroup.getJSONArray("waitForYesList");
		LayoutInflater layoutInflater = (LayoutInflater) baseActivity.getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
		content = findViewById(R.id.waiting_user_list);
		checkBoxList = new ArrayList<CheckBox>();
		for (int i = 0; i < waitingList.length(); i++) {
			try {
				View view = layoutInflater.inflate(R.layout.popup_for_waiting_yes_item, null);
				CheckBox checkBox = view.findViewById(R.id.checkbox);
				checkBox.setTag(waitingList.getJSONObject(i).getString("facebookId"));
				checkBox.setText(waitingList.getJSONObject(i).getString("name"));
				// Every entry starts checked, so pressing a button without changes acts on all
				// pending users.
				checkBox.setChecked(true);
				content.addView(view);
				checkBoxList.add(checkBox);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {

		boolean someOneChecked = false;
		StringBuilder sb = new StringBuilder();
		for (CheckBox box : checkBoxList) {
			if (box.isChecked()) {
				someOneChecked = true;
				// Names are joined with "、" as the separator.
				sb.append(box.getText()).append("、");
			}
		}

		if (someOneChecked) {
			// Drops the trailing separator. This is reached only when at least one name was added,
			// so, for example, "A、B、" becomes "A、B".
			sb.delete(sb.length() - 1, sb.length());
			String alertTitle;
			// Any view other than allow is treated as deny.
			if (v == allow) {
				isAllow = true;
				alertTitle = String.format(baseActivity.getString(R.string.alert_add_friend_join_group_title), parseGroup.getString("title"));
			} else {
				isAllow = false;
				alertTitle = String.format(baseActivity.getString(R.string.alert_deny_friend_join_group_title), parseGroup.getString("title"));
			}
			baseActivity.showAlertWithTwoButton(alertTitle, sb.toString(), checkJoinGroup);
		} else {
			// With nothing checked, message 104 carries the alert and no confirmation is shown.
			Message msg = new Message();
			msg.what = 104;
			msg.obj = baseActivity.getString(R.string.alert_no_friend_check);
			baseActivity.myHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads checkbox state at confirmation time and returns the checked facebookIds in list order.
	 */
	private List<String> getCheckFriends() {
		List<String> joinUser = new ArrayList<String>();
		for (CheckBox box : checkBoxList) {
			if (box.isChecked()) {
				joinUser.add(box.getTag().toString());
			}
		}
		return joinUser;
	}

	private DialogInterface.OnClickListener checkJoinGroup = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {

				// 處理新使用者加入群組
				List<String> joinUser = getCheckFriends();
				// The same id list is used for allow and deny; isAllow decides which one is done.
				new ParseUnit(baseActivity).processUserJoinParseGroup(parseGroup, joinUser, isAllow);
				// 關閉確認是否加入群組
				dismiss();
				// 關閉Activity
				baseActivity.finish();
			}
		}
	};
}
