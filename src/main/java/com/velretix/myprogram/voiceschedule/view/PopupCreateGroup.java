/*
 * A dialog for creating a group. Calling setContentView with a layout holding the name field, the
 * two radio buttons and the add button runs init, which wires the click. On click, an empty name
 * shows a toast and keeps the dialog open. Otherwise, ParseUnit.createParseGroup runs on a new
 * thread and the dialog is dismissed without waiting for it.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;

public class PopupCreateGroup extends Dialog implements View.OnClickListener {
	private static final String LOG_TAG = "VoiceSchedule-PopupCreateGroup";
	EditText groupName;
	RadioButton needYes;
	RadioButton needYesNot;
	Button add;
	private BaseActivity baseActivity;

	/**
	 * Set while a click is handled so repeated taps return early. It is cleared on the empty-name
	 * path and after dismiss.
	 */
	boolean isShowDialog = false;

	public PopupCreateGroup(BaseActivity context, int theme) {
		super(context, theme);
		this.baseActivity = context;
	}

	@Override
	public void setContentView(int contentLayout) {
		super.setContentView(contentLayout);
		init();
	}

	private void init() {
		groupName = findViewById(R.id.group_name);
		needYes = findViewById(R.id.need_owner_yes);
		needYesNot = findViewById(R.id.need_owner_yes_not);
		add = findViewById(R.id.add);
		add.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (isShowDialog) {
			return;
		} else {
			isShowDialog = true;
		}
		final String groupNameString = groupName.getEditableText().toString();
		if ("".equals(groupNameString)) {
			this.baseActivity.showToastMessage(
					baseActivity.getString(R.string.alert_create_group_name_empty), Toast.LENGTH_SHORT);
			isShowDialog = false;
			return;
		}
		this.baseActivity.myHandler.sendEmptyMessage(1);
		this.baseActivity.myHandler.sendEmptyMessage(1);
		new Thread() {
			public void run() {
				boolean needYesFlag=true;
				
				// needYesFlag stays true unless the "yes not" radio button is checked.
				if (needYesNot.isChecked()) {
					needYesFlag = false;
				}
				new ParseUnit(baseActivity).createParseGroup(groupNameString, needYesFlag);
			};
		}.start();
		// Runs right after the thread starts, so creation can still be in progress when the dialog
		// closes.
		dismiss();
		isShowDialog = false;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

}
