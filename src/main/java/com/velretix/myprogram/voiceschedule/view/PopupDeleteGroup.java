/*
 * A dialog for deleting a group with a reason. setContentView runs init to find the reason field
 * and wire the delete button. The two-argument constructor leaves parseGroup null. On click, the
 * reason is read, message 1 goes to the activity's handler, and a worker thread deletes the group,
 * sends messages 2 and 11004 and dismisses.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseObject;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;

public class PopupDeleteGroup extends Dialog implements View.OnClickListener {
	private static final String LOG_TAG = "VoiceSchedule-PopupDeleteGroup";
	EditText deleteReason;
	private ParseObject parseGroup;
	Button delete;
	private BaseActivity baseActivity;

	public PopupDeleteGroup(BaseActivity context, int theme,
			ParseObject parseGroup) {
		super(context, theme);
		this.parseGroup = parseGroup;
		this.baseActivity = context;
	}
	
	public PopupDeleteGroup(BaseActivity context, int theme) {
		super(context, theme);
		this.baseActivity = context;
	}

	@Override
	public void setContentView(int contentLayout) {
		super.setContentView(contentLayout);
		init();
	}

	private void init() {
		deleteReason = findViewById(R.id.delete_reason);
		delete = findViewById(R.id.delete);
		delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Read on the UI thread before the worker starts, and an empty reason is passed through
		// unchecked.
		final String deleteReasonString = deleteReason.getEditableText().toString();
		this.baseActivity.myHandler.sendEmptyMessage(1);
		// Order on the worker thread: delete the group, then send messages 2 and 11004 to
		// myHandler, then dismiss the dialog.
		new Thread() {
			public void run() {
				new ParseUnit(baseActivity).deleteParseGroup(
						parseGroup, deleteReasonString);
				baseActivity.myHandler.sendEmptyMessage(2);
				baseActivity.myHandler.sendEmptyMessage(11004);
				dismiss();
			};
		}.start();	
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

}
