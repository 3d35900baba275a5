/*
 * Shows a month calendar grid built from a CalendarAdapter, with buttons labelled with the
 * neighbouring months and horizontal swipes that act as those buttons. Every month change, resume
 * or message 105 goes through refreshTitleDate, which relabels the buttons and title, refreshes
 * the adapter and rebuilds the whole grid. A FROM_UNLOCK_ALERT launch loads a schedule so that the
 * next resume selects its date and stops any voice still playing. A FROM_RECEIVER launch only
 * posts a notification and finishes the activity.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.FBUnit;
import com.velretix.myprogram.voiceschedule.util.NotificationUtil;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;
import com.velretix.myprogram.voiceschedule.view.CalendarAdapter;

import java.util.Calendar;

public class MainMyView extends MyView implements View.OnClickListener, View.OnTouchListener{
	
	LinearLayout content;
	Button previousMonth, nextMonth;
	TextView title;
	LinearLayout calendarView, titleLinearLayout;
	
	CalendarAdapter calendarAdapter;
	
	int calendarItemWidth;
	
	LayoutInflater layoutInflater;
	ScheduleModel model;
	FBUnit fbUnit;
	
	public MainMyView(BaseActivity baseActivity) {
		super(baseActivity);
		this.fbUnit = FBUnit.getInstance(baseActivity);
	}

	@Override
	public void doOnDestroy() {
		
	}

	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		// Both heights are static, so this overwrites them for every MainMyView.
		CALENDAR_ITEM_HEIGHT_NOTHING = (int) baseActivity.convertPixelToDp(CALENDAR_ITEM_HEIGHT_NOTHING_ORIGINAL);
		CALENDAR_ITEM_HEIGHT = (int) baseActivity.convertPixelToDp(CALENDAR_ITEM_HEIGHT_ORIGINAL);
		
		Intent intent = baseActivity.getIntent();
		
		setViewByLayoutId(R.layout.main);
		
		Bundle bundle = intent.getExtras();
		if ("com.velretix.myprogram.voiceschedule.FROM_UNLOCK_ALERT".equals(intent.getAction())) {
			model = dbUnit.getScheduleById(bundle.getInt("schedule_id"));
		} else if ("com.velretix.myprogram.voiceschedule.FROM_RECEIVER".equals(intent.getAction())) {
			// Returns before any widget is looked up or the swipe listener is attached.
			NotificationUtil.sendNotification(baseActivity, intent);
			Log.d(TAG, "send notifity and finish self.");
			baseActivity.finish();
			return;
		}

		previousMonth = view.findViewById(R.id.previous_month);
		previousMonth.setOnClickListener(this);

		nextMonth = view.findViewById(R.id.next_month);
		nextMonth.setOnClickListener(this);

		title = view.findViewById(R.id.title);

		calendarView = view.findViewById(R.id.calendar_view);

		calendarAdapter = new CalendarAdapter(baseActivity);
		
		// Splits the display width, less 10, into seven columns; a 1080-pixel width gives (1080 -
		// 10) / 7 = 152 per cell.
		calendarItemWidth = (baseActivity.getDisplaySize()[0] - 10) / 7;
		titleLinearLayout = new LinearLayout(baseActivity);
		
		view.setOnTouchListener(this);
		
		if (bundle != null && bundle.getBoolean("updateFriend")) {
			fbUnit.getFriendsListWhoUseAppAsync();
		}
	}

	/**
	 * Rebuilds the grid from scratch. Cells 0 to 6 go into titleLinearLayout, and each later group
	 * of seven goes into its own row, which is added only when the next multiple of seven is
	 * reached. The loop runs to getCount() inclusive so that the last row is flushed: with 42
	 * cells, rows are added at i = 14, 21, 28, 35 and 42, and the method returns at 42.
	 */
	private void generatorCalendarView() {
		calendarView.removeAllViews();
		titleLinearLayout.removeAllViews();
		calendarView.addView(titleLinearLayout);
		
		LinearLayout ll = null;
		for (int i = 0; i < calendarAdapter.getCount() + 1; i++) {
			LinearLayout.LayoutParams lp = null;
			if (i % 7 == 0) {
				// The row created at i = 0 stays empty because cells 0 to 6 went to the title, so
				// it is skipped at i = 7. Each later row, and each of its cells, gets the fixed
				// calendar_height before being added.
				if (ll != null && i > 7) {
					LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) ll.getLayoutParams();
					lp1.height = (int) baseActivity.getResources().getDimension(R.dimen.calendar_height);
					ll.setLayoutParams(lp1);
				
					for (int j = 0; j < ll.getChildCount(); j++) {
						View item = ll.getChildAt(j);
						lp = (LinearLayout.LayoutParams) item.getLayoutParams();
						lp.height = (int) baseActivity.getResources().getDimension(R.dimen.calendar_height);
						item.setLayoutParams(lp);
					}
					
					calendarView.addView(ll);
				}
				
				if (i == calendarAdapter.getCount()) {
					return;
				}

				ll = new LinearLayout(baseActivity);
				
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(lp1);
				ll.setOrientation(LinearLayout.HORIZONTAL);
			}

			lp = new LinearLayout.LayoutParams(calendarItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			if (i < 7) {
				titleLinearLayout.addView(calendarAdapter.getView(i), lp);	
			} else {
				ll.addView(calendarAdapter.getView(i), lp);
			}
		}
	}

	@Override
	public void doOnStart() {
	}

	@Override
	public void doOnResume() {
		baseActivity.cleanNotification();
		
		refreshTitleDate();
		
		// model is set only by the unlock-alert launch. Clearing it means later resumes don't
		// reselect the date or stop playback again.
		if (model != null) {
			calendarAdapter.performClickByDate(model.getDate());
			
			PlayVoiceUtil playVoiceUtil = PlayVoiceUtil.getBeforePlayVoiceUtil();
			if (playVoiceUtil != null) {
				playVoiceUtil.stopPlaying();
			}
			model = null;
		}
	}

	@Override
	public void doOnPause() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.previous_month:
				calendarAdapter.descMonth();
				break;
			case R.id.next_month:
				calendarAdapter.addMonth();
				break;
		}
		refreshTitleDate();
	}

	/**
	 * Works on a copy so the adapter's month never moves: one month back gives the previous label,
	 * then two forward from there gives the next. With March current, the buttons read February
	 * and April.
	 */
	private void refreshTitleDate() {
		Calendar tempCalendar = Calendar.getInstance();

		tempCalendar.setTime(calendarAdapter.getCurrentCalendar().getTime());
		tempCalendar.add(Calendar.MONTH, -1);
		previousMonth.setText(baseActivity.getMonthString(tempCalendar.get(Calendar.MONTH)));

		tempCalendar.add(Calendar.MONTH, 2);
		nextMonth.setText(baseActivity.getMonthString(tempCalendar.get(Calendar.MONTH)));
		
		title.setText(baseActivity.generatorTitleString(calendarAdapter.getCurrentCalendar()));
		calendarAdapter.refresh();
		generatorCalendarView();
		calendarView.invalidate();
	}

	@Override
	public void doHandleMessage(Message msg) {
		switch (msg.what) {
		case 105:
			refreshTitleDate();
			break;
		}
	}

	private float mx;
	private float my;
	private float curX;
	private float curY;
	private static final int DISTANCE = 70;
	private boolean inTouch = false;

	/**
	 * A horizontal drag of more than DISTANCE (70) pixels from the touch-down point clicks a month
	 * button. Dragging right goes to the next month, dragging left to the previous one. inTouch
	 * limits this to once per gesture until the next ACTION_DOWN. Returning true consumes every
	 * event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			mx = event.getX();
			my = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			curX = event.getX();
			curY = event.getY();
			if (inTouch && Math.abs(curX - mx) > DISTANCE) {
				if (curX > mx) {
					nextMonth.performClick();
				} else {
					previousMonth.performClick();
				}
				inTouch = false;
			}
			break;
		}
		return true;
	}
	
	public static final int CALENDAR_ITEM_HEIGHT_NOTHING_ORIGINAL = 120;
	public static final int CALENDAR_ITEM_HEIGHT_ORIGINAL = 120;
	
	public static int CALENDAR_ITEM_HEIGHT = 80;
	public static int CALENDAR_ITEM_HEIGHT_NOTHING = 80;
	
}
