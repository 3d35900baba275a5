/*
 * Asks whether to share a schedule with friends or with a group, and opens MainActivity on the
 * matching view. Both routes start a new task, pass schedule_id in a bundle with a route-specific
 * flag, and then dismiss. Buttons are wired when setContentView is called, so it must come before
 * show.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;

public class PopupShareToWhich extends Dialog implements
		android.view.View.OnClickListener{
	private static final String LOG_TAG="VoiceSchedule-PopupShareToWhich";
	Button shareToFriend;
	Button shareToGroup;
	private BaseActivity baseActivity;
	/**
	 * Stays 0 with the two-argument constructor, and that 0 is still sent as schedule_id.
	 */
	private int modelId;

	public PopupShareToWhich(BaseActivity context, int theme, int modelId) {
		super(context, theme);
		this.modelId=modelId;
		this.baseActivity=context;
	}

	public PopupShareToWhich(BaseActivity context, int theme) {
		super(context, theme);
		this.baseActivity=context;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after super.setContentView because it needs the inflated buttons.
		init();
	}

	private void init() {
		shareToGroup = findViewById(R.id.share_to_group);
		shareToGroup.setOnClickListener(this);

		shareToFriend = findViewById(R.id.share_to_friends);
		shareToFriend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == shareToFriend) {
			Intent intent = new Intent(baseActivity,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name", "FriendsMyView");
			Bundle bundle = new Bundle();
			bundle.putInt("schedule_id", modelId);
			// The friend route marks friendsInstallApp; the group route instead sets the
			// package-qualified GROUP_CAN_SHARE flag.
			bundle.putBoolean("friendsInstallApp", true);
			intent.putExtras(bundle);
			baseActivity.startActivity(intent);
			this.dismiss();
		}else if(v==shareToGroup){
			Intent intent = new Intent(baseActivity,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name", "GroupListMyView");
			Bundle bundle = new Bundle();
			bundle.putInt("schedule_id", modelId);
			bundle.putBoolean("com.velretix.myprogram.voiceschedule.GROUP_CAN_SHARE", true);
			intent.putExtras(bundle);
			baseActivity.startActivity(intent);
			this.dismiss();
		}else {
			// Any other view using this listener only closes the dialog.
			this.dismiss();
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

}
