/*
 * Lists Parse schedules in a scrollable table, either the user's own or friends' ones found by
 * facebookId, depending on the mySchedule extra. While the list field is null, a resume fetches it
 * on a background thread, which then posts HANDLE_GET_SCHEDULE_LIST_FINISH so that
 * fillParseScheduleInView builds the rows on the handler. Each row is tagged with its ParseObject,
 * and tapping a row opens a PopupParseSchedule for it. Drags on the root view scroll both nested
 * scroll views by hand.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;
import com.velretix.myprogram.voiceschedule.view.PopupParseSchedule;

import java.util.List;

public class ParseScheduleMyView extends MyView implements View.OnClickListener, View.OnTouchListener{

	TableLayout content;
	private HorizontalScrollView hScroll;
	private ScrollView vScroll;
	TableRow listTitle;
	ParseUnit parseUnit;

	private boolean isMySchedule = false;

	List<ParseObject> list;

	public ParseScheduleMyView(BaseActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	public void doOnDestroy() {
		
	}

	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		setViewByLayoutId(R.layout.parse_schedule);
		
		currentUser = ParseUser.getCurrentUser();
		// Without a logged-in user linked to Facebook, message 104 carries the please-login text
		// to the handler and the activity is told to finish.
		if (currentUser == null || !ParseFacebookUtils.isLinked(currentUser)) {
			Message msg = new Message();
			msg.what = 104;
			msg.obj = getString(R.string.alert_please_login_first);
			baseActivity.myHandler.sendMessage(msg);
			baseActivity.finish();
		}

		Intent intent = baseActivity.getIntent();

		Bundle bundle = intent.getExtras();
		// isMySchedule starts false and changes only when the extra is true, so a missing key
		// means friends' schedules.
		if (bundle.getBoolean("mySchedule")) {
			isMySchedule = bundle.getBoolean("mySchedule");
		} 

		content = view.findViewById(R.id.history_list);
		listTitle = view.findViewById(R.id.list_title);

		vScroll = view.findViewById(R.id.vScroll);
		hScroll = view.findViewById(R.id.hScroll);
		view.setOnTouchListener(this);

		// The download-count header column is hidden for friends' schedules, matching the per-row
		// hiding in fillParseScheduleInView.
		if (!isMySchedule) {
			TextView downloadCount = view.findViewById(R.id.list_title_download_count);
			downloadCount.setVisibility(View.GONE);
		}

		parseUnit = new ParseUnit(baseActivity);
	}

	@Override
	public void doOnStart() {
		
	}

	@Override
	public void doOnResume() {
		
		clearDataView();
		
		// Message 1 goes out before the fetch. fillParseScheduleInView later sends message 2,
		// which its comment marks as hiding the dialog.
		if (list == null) {
			baseActivity.myHandler.sendEmptyMessage(1);
			new Thread() {
				@Override
				public void run() {
					if (isMySchedule) {
						list = parseUnit.getScheduleFromMe(currentUser.getObjectId());
					} else {
						// With no facebookId the list stays null, but the finish message is still
						// posted, which leads to the no-data alert.
						if (currentUser.getString("facebookId") != null) {
							list = parseUnit.getScheduleFromFriends(currentUser.getString("facebookId"));
						}
					}
					
					baseActivity.myHandler.sendEmptyMessage(HANDLE_GET_SCHEDULE_LIST_FINISH);
				}
			}.start();
			
			
		} else {
			fillParseScheduleInView();
		}
		
	}

	/**
	 * removeAllViews also detaches the header row, so it is put back first to stay on top.
	 */
	private void clearDataView() {
		content.removeAllViews();
		content.addView(listTitle);
	}
	
	@Override
	public void doOnPause() {
	}

	
	@Override
	public void onClick(View v) {
		// The tag set when the row was built supplies the tapped schedule; the full list is passed
		// to the popup as well.
		ParseObject object = (ParseObject) v.getTag();
		PopupParseSchedule popupParseSchedule = new PopupParseSchedule(baseActivity, R.style.CustomDialogTheme, list);
		popupParseSchedule.setContentView(R.layout.popup_parse_schedule);
		popupParseSchedule.setpObject(object, isMySchedule);
		popupParseSchedule.show();
	}
	private float mx;
	private float my;
	private float curX;
	private float curY;

	/**
	 * Scrolls by the finger's movement since the last event, then moves the reference point; a
	 * move from x 200 to 150 scrolls by +50. Each scroll view acts only on its own axis, so both
	 * get the same delta pair.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mx = event.getX();
				my = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				curX = event.getX();
				curY = event.getY();
				vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
				hScroll.scrollBy((int) (mx - curX), (int) (my - curY));
				mx = curX;
				my = curY;
				break;
			case MotionEvent.ACTION_UP:
				curX = event.getX();
				curY = event.getY();
				vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
				hScroll.scrollBy((int) (mx - curX), (int) (my - curY));
				break;
		}
		return true;
	}
	
	public static final int HANDLE_GET_SCHEDULE_LIST_FINISH = 60001;

	@Override
	public void doHandleMessage(Message msg) {
		switch(msg.what) {
		case HANDLE_GET_SCHEDULE_LIST_FINISH:
			fillParseScheduleInView();
			break;
		}
	}

	private void fillParseScheduleInView() {
		baseActivity.myHandler.sendEmptyMessage(2); // hide dialog;
		clearDataView();
		// A null list and an empty list both end in the no-data alert.
		if (list == null || list.size() == 0) {
			baseActivity.showAlertWithFinish(getString(R.string.alert_no_data));
		} else {
			for (ParseObject object : list) {
				View item = layoutInflater.inflate(R.layout.parse_schedule_item, null);

				// Each text is set only when the object has that field; otherwise the layout's own
				// text stays.
				if (object.getString("creatorName") != null) {
					TextView creator = item.findViewById(R.id.creator);
					creator.setText(object.getString("creatorName"));
				}
				if (object.getString("title") != null) {
					TextView title = item.findViewById(R.id.title);
					title.setText(object.getString("title"));
				}
				if (object.getDate("scheduleTime") != null) {
					TextView date = item.findViewById(R.id.date);
					date.setText(DateConvertUtil.convertCalendarToString(object.getDate("scheduleTime")));
				}

				TextView hasVoiceFile = item.findViewById(R.id.has_voice_file);
				if (object.containsKey("voiceFile")) {
					hasVoiceFile.setText(R.string.parse_schedule_list_item_have_voice_file);
				} else {
					hasVoiceFile.setText(R.string.parse_schedule_list_item_have_not_voice_file);
				}

				TextView downloadCount = item.findViewById(R.id.download_count);
				if (isMySchedule) {
					downloadCount.setText(String.valueOf(object.getInt("downloadCount")));
				} else {
					downloadCount.setVisibility(View.GONE);
				}

				item.setTag(object);
				item.setOnClickListener(this);
				content.addView(item);
			}
		}
	}
	
	@Override
	public int getActiveTabInt() {
		return R.id.tab_setting;
	}
}
