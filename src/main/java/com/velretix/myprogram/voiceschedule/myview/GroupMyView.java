/*
 * Runs the group tab screen: on each start it shows either the login prompt or the logged-in area,
 * depending on FBUnit.isLogin(). Taps open the create-group or join-group popups, or launch
 * MainActivity with a view_name extra naming the list screen to show. Messages 10000 and 11002
 * must carry a ParseObject group in msg.obj; the handler stores that group locally and opens its
 * detail screen by object id.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.parse.ParseObject;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.util.FBUnit;
import com.velretix.myprogram.voiceschedule.view.PopupCreateGroup;
import com.velretix.myprogram.voiceschedule.view.PopupJoinGroup;

public class GroupMyView extends MyView implements View.OnClickListener{
	
	Button createGroup, joinGroup, viewMyGroupCanShare, viewMyGroupForWait;
	View logoutArea, loginArea;
	
	public GroupMyView(BaseActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	public void doOnDestroy() {
		
	}
	
	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		setViewByLayoutId(R.layout.group);
		// The two areas are shown and hidden as a pair, and doOnStart relies on both being found
		// here first.
		logoutArea = view.findViewById(R.id.logout_area);
		loginArea = view.findViewById(R.id.login_area);
		
		createGroup = view.findViewById(R.id.create_group);
		createGroup.setOnClickListener(this);
		
		joinGroup = view.findViewById(R.id.join_group);
		joinGroup.setOnClickListener(this);
		
		viewMyGroupCanShare = view.findViewById(R.id.view_my_group_can_share);
		viewMyGroupCanShare.setOnClickListener(this);
		
		viewMyGroupForWait = view.findViewById(R.id.view_my_group_for_wait);
		viewMyGroupForWait.setOnClickListener(this);
	}

	@Override
	public void doOnStart() {
		// Checked on every start, not only at creation, so coming back from the settings screen
		// after logging in swaps which area is visible.
		if (FBUnit.isLogin()) {
			showLogoutArea();
		} else {
			showLoginArea();
		}
	}

	@Override
	public void doOnResume() {
		
	}

	@Override
	public void doOnPause() {
		
	}
	
	@Override
	public void onClick(View v) {
		if (v == createGroup) {
			PopupCreateGroup pcg = new PopupCreateGroup(baseActivity, R.style.CustomDialogTheme);
			pcg.setContentView(R.layout.popup_create_group);
			pcg.show();
		} else if (v == joinGroup) {
			PopupJoinGroup pjg = new PopupJoinGroup(baseActivity, R.style.CustomDialogTheme);
			pjg.setContentView(R.layout.popup_join_group);
			pjg.show();
		} else if (v == loginArea) {
			baseActivity.openActivity("SettingMyView");
		} else if (v == viewMyGroupCanShare) {
			toGroupListIntent(true);
		} else if (v == viewMyGroupForWait) {
			toGroupListIntent(false);
		}
	}

	/**
	 * Both list buttons open the same GroupListMyView screen. The boolean under GROUP_CAN_SHARE
	 * picks which groups it lists: true for the share button, false for the waiting one.
	 */
	private void toGroupListIntent(boolean showCanShareGroup) {
		Intent intent = new Intent(baseActivity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("view_name", "GroupListMyView");

		Bundle bundle = new Bundle();
		bundle.putBoolean("com.velretix.myprogram.voiceschedule.GROUP_CAN_SHARE", showCanShareGroup);
		intent.putExtras(bundle);
		
		baseActivity.startActivity(intent);
	}
	
	@Override
	public void doHandleMessage(Message msg) {
		switch (msg.what) {
			case 10000:
			case 11002:
				// Message 2 is the one ParseScheduleMyView marks as hiding the dialog. Here it is
				// sent before the group is saved and the detail screen is opened.
				baseActivity.myHandler.sendEmptyMessage(2);
				ParseObject groupObject = (ParseObject) msg.obj;
				ParseObjectLocalDbUnit.getInstance().saveParseObjectToLocal(groupObject);
				
				Intent intent = new Intent(baseActivity, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("view_name", "GroupDetailMyView");
	
				Bundle bundle = new Bundle();
				// Only the object id goes into the intent; the object itself is saved locally just
				// above.
				bundle.putString("com.velretix.myprogram.voiceschedule.parseobject.group.id", groupObject.getObjectId());
				intent.putExtras(bundle);
				
				baseActivity.startActivity(intent);
			break;
		}
	}

	public void showLoginArea() {
		loginArea.setVisibility(View.VISIBLE);
		logoutArea.setVisibility(View.GONE);
		loginArea.setOnClickListener(this);
	}

	public void showLogoutArea() {
		loginArea.setVisibility(View.GONE);
		logoutArea.setVisibility(View.VISIBLE);
	}
	
	@Override
	public int getActiveTabInt() {
		// Marks the group tab as active, instead of the schedule tab that MyView returns by
		// default.
		return R.id.tab_group;
	}
	
}
