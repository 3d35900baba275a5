/*
 * Lists one day's stored schedules in a dialog and opens the add or edit screen from it.
 * Overriding setContentView runs init, so the list is built only once content is set. Each
 * schedule becomes a ScheduleItemView tagged with its model. Add opens an empty form for the day,
 * a row opens that model, cancel closes, and all three dismiss the dialog.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PopupSchedule extends Dialog implements
		android.view.View.OnClickListener {
	private static final String LOG_TAG="VoiceSchedule-PopupSchedule";
	private BaseActivity baseActivity;
	private Calendar selectedCalendar;
	DbUnit dbUnit;
	Button add;
	Button cancel;

	/**
	 * Wraps the Date in a fresh Calendar, while the Calendar constructor keeps the caller's
	 * instance itself.
	 */
	public PopupSchedule(BaseActivity context, int theme, Date date) {
		super(context, theme);
		selectedCalendar=Calendar.getInstance();
		selectedCalendar.setTime(date);
		this.baseActivity=context;
	}

	public PopupSchedule(BaseActivity context, int theme,
			Calendar selectedCalendar) {
		super(context, theme);
		this.selectedCalendar = selectedCalendar;
		this.baseActivity=context;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		init();
	}

	/**
	 * Views are looked up only after super.setContentView has inflated them.
	 */
	private void init() {
		dbUnit=DbUnit.getInstance(baseActivity);
		TextView dateTitle = findViewById(R.id.date_title);
		dateTitle.setText(DateConvertUtil.showDate(selectedCalendar));

		add = findViewById(R.id.add_new_schedule);
		add.setOnClickListener(this);

		cancel = findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		LinearLayout content = findViewById(R.id.content);

		List<ScheduleModel> list = dbUnit
				.getOneDayScheduleByDate(selectedCalendar.getTime());
		// With no schedules for the day, no rows are added and the empty view is made visible.
		if(list.size()>0){
		for (ScheduleModel model : list) {
			ScheduleItemView view = new ScheduleItemView(baseActivity);
			// Passing this dialog lets the row dismiss it before opening the share dialog.
			view.setModel(model,this);
			view.setOnClickListener(this);
			view.setTag(model);
			content.addView(view);
		}
		}else{
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == add) {
			baseActivity.openAddScheduleIntent(null,selectedCalendar);
			this.dismiss();
		} else if (v == cancel) {
			this.dismiss();
		} else {
			// Any click that is not add or cancel comes from a row, whose tag was set to its model
			// when the row was added.
			ScheduleModel model = (ScheduleModel) v.getTag();
			baseActivity.openAddScheduleIntent(model,selectedCalendar);
			this.dismiss();
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

}
