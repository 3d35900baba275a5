/*
 * Builds the views for a month calendar grid. The constructor creates the seven weekday header
 * views once. refresh fills listView with those headers followed by one view per day, from the
 * Sunday on or before the 1st through the end of the month's last week. refresh also sets
 * scheduleMap (day view to date) and dataMap (date string to schedules from DbUnit). It must run
 * after construction and after addMonth or descMonth, and getViewDataCount depends on it. Clicking
 * a day view marks it, clears the previous selection and opens a PopupSchedule for that date.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter implements android.view.View.OnClickListener {

	/**
	 * The month being shown. addMonth and descMonth move it, and refresh reads it to build the
	 * grid.
	 */
	Calendar currentCalendar;
	Calendar startCal;
	Calendar endCal;
	/**
	 * Scratch calendar shared by dayOfMonth, refresh and generatorDateView. generatorDateView
	 * reads this field rather than its parameter, so it labels the date refresh last set here.
	 */
	Calendar tempCalendar;
	Calendar today;
	List<View> listView;
	/**
	 * Holds day views only, not headers. It is used for click lookups, for the highlight and count
	 * pass, and for performClickByDate.
	 */
	Map<View, Date> scheduleMap;
	/**
	 * Keyed by DateConvertUtil.showDate of a date and filled by refresh.
	 */
	Map<String, List<ScheduleModel>> dataMap;
	int startOfWeeklyDay;
	BaseActivity baseActivity;
	LayoutInflater layoutInflater;
	/**
	 * Number of leading cells from the previous month. For example, if the 1st falls on a
	 * Wednesday, this is 3.
	 */
	int lastMonthWeekDayCount;
	DbUnit dbUnit;
	/**
	 * It's dialog which show details of a date .
	 */
	Dialog popupSchedule;
	List<View> weeklyTitleView;
	/**
	 * The last clicked day view, kept so the next click can restore its background.
	 */
	View beforeSelectedView;

	public CalendarAdapter(BaseActivity baseActivity) {
		dbUnit = DbUnit.getInstance(baseActivity);
		listView = new ArrayList<View>();
		scheduleMap = new HashMap<View, Date>();
		weeklyTitleView = new ArrayList<View>();
		currentCalendar = Calendar.getInstance();
		tempCalendar = Calendar.getInstance();
		today = Calendar.getInstance();
		this.baseActivity = baseActivity;
		layoutInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The seven headers take their text from getWeekString(i) and hide the schedule area.
		// refresh adds the same instances again on every rebuild.
		for (int i = 0; i < 7; i++) {
			View view = layoutInflater.inflate(R.layout.calendar_item, null);
			TextView dateText = view.findViewById(R.id.date);
			dateText.setText(baseActivity.getWeekString(i));
			View scheduleView = view.findViewById(R.id.schedule);
			scheduleView.setVisibility(View.GONE);
			weeklyTitleView.add(view);
		}
	}

	@Override
	public int getCount() {
		
		// Includes the seven header views, so the first day cell is at position 7.
		return listView.size();
	}

	@Override
	public Object getItem(int pos) {
		return listView.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, and the view prebuilt by refresh for this position is returned.
		return listView.get(position);
	}

	public View getView(int position) {
		return listView.get(position);
	}

	/**
	 * Return the last day in month.
	 */
	public int dayOfMonth() {
		// The result is the day before the first of the next month. Starting from Jan 31, adding a
		// month gives Feb 29 (2024), setting the day gives Feb 1, and stepping back gives Jan 31,
		// so the result is 31. Setting the day after adding the month keeps month-end clamping
		// from changing the result.
		tempCalendar.setTime(currentCalendar.getTime());
		tempCalendar.add(Calendar.MONTH, 1);
		tempCalendar.set(Calendar.DATE, 1);
		tempCalendar.add(Calendar.DATE, -1);
		return tempCalendar.get(Calendar.DATE);
	}
	
	public void addMonth(){
		this.currentCalendar.add(Calendar.MONTH, 1);
	}
	
	/**
	 * position indexes listView. The count is 0 when dataMap has no key for that date's showDate
	 * string.
	 */
	public int getViewDataCount(int position){
		View view = listView.get(position);
		Date date = scheduleMap.get(view);
		String key = DateConvertUtil.showDate(date);
		if(dataMap.containsKey(key)){
			return dataMap.get(key).size();
		}
		return 0;
	}
	
	public void descMonth(){
		this.currentCalendar.add(Calendar.MONTH, -1);
	}
	

	/**
	 * Rebuild the date views of the weeks covering the current month.
	 */
	public void refresh() {
		listView.clear();
		scheduleMap.clear();
		listView.addAll(weeklyTitleView);
		startOfWeeklyDay = currentCalendar.getFirstDayOfWeek();
		tempCalendar.setTime(currentCalendar.getTime());
		// The grid starts from the 1st of the shown month.
		tempCalendar.set(Calendar.DATE, 1);
		lastMonthWeekDayCount = 0;
		// Walks back to the nearest Sunday, whatever startOfWeeklyDay holds. For a 1st on a
		// Wednesday, it takes three steps.
		while (tempCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			tempCalendar.add(Calendar.DATE, -1);
			lastMonthWeekDayCount++;
		}
		// Cloned so the later adds to tempCalendar do not move the start of the query range.
		startCal = (Calendar) tempCalendar.clone();
		int currentMonth = currentCalendar.get(Calendar.MONTH);
		Calendar tempPreviousMonth = Calendar.getInstance();
		tempPreviousMonth.setTime(currentCalendar.getTime());
		tempPreviousMonth.add(Calendar.MONTH, -1);
		int previousMonth = tempPreviousMonth.get(Calendar.MONTH);
		// The leading previous-month days and every day of the shown month pass this test, and the
		// loop stops on the 1st of the next month.
		while (tempCalendar.get(Calendar.MONTH) == currentMonth || tempCalendar.get(Calendar.MONTH) == previousMonth) {
			View view =  generatorDateView(tempCalendar);
			scheduleMap.put(view, tempCalendar.getTime());
			listView.add(view);
			tempCalendar.add(Calendar.DATE, 1);
		}
		// Pads the last week up to Saturday. When the next month starts on a Sunday, no cells are
		// added.
		while (tempCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			View view =  generatorDateView(tempCalendar);
			scheduleMap.put(view, tempCalendar.getTime());
			listView.add(view);
			tempCalendar.add(Calendar.DATE, 1);
		}
		// endCal is the first date after the last cell and bounds the DbUnit query with startCal.
		endCal = (Calendar) tempCalendar.clone();
		dataMap = dbUnit.getDuringScheduleByDate(startCal.getTime(), endCal.getTime());
		// HashMap order is unspecified, but each view is handled on its own, so the order does not
		// matter.
		for(View view :scheduleMap.keySet()){
			view.setOnClickListener(this);
			Date date = scheduleMap.get(view);		
			Calendar temp = DateConvertUtil.convertDateToCalendar(date);
			if(DateConvertUtil.isSameDay(temp, today)){
				view.findViewById(R.id.date).setBackgroundResource(R.color.LIGHT_BLUE);
			}
			String key = DateConvertUtil.showDate(date);
			if(dataMap.containsKey(key)){
				if(dataMap.get(key).size() > 0){
					List<ScheduleModel> schedules = dataMap.get(key);
					LinearLayout scheduleLayout = view.findViewById(R.id.schedule);				
				    // One small item shows the count. With 3 schedules, the plural string is
				    // formatted with 3, and its tag is the first schedule.
				    if(schedules.size() > 0){
						View itemView= layoutInflater.inflate(R.layout.small_schedule_item, null);
						TextView titleContent = itemView.findViewById(R.id.title_content);
						String content;
						if(schedules.size() == 1){
							content = String.format(baseActivity.getString(R.string.schedule_enevt), schedules.size());
						}else{
							content = String.format(baseActivity.getString(R.string.schedule_enevts), schedules.size());
						}
						titleContent.setText( content);
						itemView.setTag(schedules.get(0));
						scheduleLayout.addView(itemView);
					}
				}
			}
		}

	}

	/**
	 * The cell shows the day number and turns gray when the date falls outside the shown month.
	 */
	private View generatorDateView(Calendar temp) {
		View view = layoutInflater.inflate(R.layout.calendar_item, null);
		TextView dateText = view.findViewById(R.id.date);
		dateText.setText(String.valueOf(tempCalendar.get(Calendar.DATE)));
		if (tempCalendar.get(Calendar.MONTH) != currentCalendar.get(Calendar.MONTH)) {
			dateText.setTextColor(Color.GRAY);
		}
		
		return view;
	}

	public Calendar getCurrentCalendar() {
		return currentCalendar;
	}


	@Override
	public void onClick(View view) {
		// Only day views are registered as listeners and kept in scheduleMap.
		if(scheduleMap.containsKey(view)){
			// Restores the previous cell to darker_gray, marks this one pink, and builds a new
			// PopupSchedule for the clicked date each time.
			resetBackgroundColor(beforeSelectedView);
			view.findViewById(R.id.calendar_item).setBackgroundResource(R.color.PINK);
			popupSchedule = new PopupSchedule(baseActivity, R.style.CustomDialogTheme, scheduleMap.get(view));
			popupSchedule.setContentView(R.layout.popup_schedule);
			popupSchedule.show();
			beforeSelectedView = view;
		}
	}
	
	private void resetBackgroundColor(View previousSelectedView ){
		if(previousSelectedView != null)
		{
			previousSelectedView.findViewById(R.id.calendar_item).setBackgroundResource(android.R.color.darker_gray);
		}
	}

	
	/**
	 * Clicks the first view on the same day as date. If date is outside the current grid, nothing
	 * happens.
	 */
	public void performClickByDate(Date date){
		for(View view : scheduleMap.keySet()){
			if(DateConvertUtil.isSameDay(scheduleMap.get(view),date)){
				view.performClick();
				break;
			}
		}
	}

}
