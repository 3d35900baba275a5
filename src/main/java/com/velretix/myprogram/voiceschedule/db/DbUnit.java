/*
 * Reads and writes schedule rows through the ContentResolver at ScheduleTableColumn.CONTENT_URI.
 * There are two kinds of rows: one-off rows whose repeat equals ScheduleModel.NON_REPEAT, matched
 * by their stored date, and repeating rows whose repeat is a weekday bit mask, matched by a
 * bitwise AND with ScheduleModel.MAPPING_WEEK. Query methods turn cursors into models with
 * fillScheduleModel, merge the one-off and repeating results, and sort them by time of day with
 * orderSchedule, which empties the list it is given. One instance is kept in a static field and
 * created on first use.
 */
package com.velretix.myprogram.voiceschedule.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 進行資料庫的操作
 */
public class DbUnit {
	
	/**
	 * Created from the first context passed to getInstance; after that, every call returns this
	 * instance and ignores its argument.
	 */
	private static DbUnit dbUnit;
	private ContentResolver resolver;
	
	public static DbUnit getInstance(Context context) {
		if(dbUnit == null) {
			dbUnit = new DbUnit(context);
		}
		return dbUnit;
	}
	
	private DbUnit(Context context) {
		resolver = context.getContentResolver();
	}
	
	/**
	 * 儲存或修改時程
	 * <p>（id = 0）為新增
	 * @param scheduleModel 新時程，或是要修改的時程
	 * @return 儲存後的時程，新增時會設定新的id
	 */
	public ScheduleModel saveOrUpdateScheduleModel(ScheduleModel scheduleModel) {
		// The same values serve both the insert and the update branch.
		ContentValues value = scheduleModel.getContentValues();
		//新加進去的
		if(scheduleModel.getId() == 0) {
			Uri uri = resolver.insert(ScheduleTableColumn.CONTENT_URI, value);
			// The provider's returned URI ends in the new row id, which is written back into the
			// model. A null URI or a non-numeric last segment throws here.
			scheduleModel.setId(Integer.parseInt(uri.getLastPathSegment()));
		}else {//修改的
			String whereClause = ScheduleTableColumn.ID +"=?";
			// The count of updated rows is ignored, so an id with no row changes nothing and the
			// model is still returned unchanged.
			resolver.update(ScheduleTableColumn.CONTENT_URI, value, whereClause, new String[]{String.valueOf(scheduleModel.getId())});
		}
		
		return scheduleModel;
	}
	
	/**
	 * 取得單一時程
	 * @param id 時程的id
	 * @return 無此id或有例外則回傳null
	 */
	public ScheduleModel getScheduleById(int id) {
		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ScheduleTableColumn.ID).append(" = ?");
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, null, where.toString(), new String[]{String.valueOf(id)}, null);
			List<ScheduleModel> list = fillScheduleModel(cursor);
			// If several rows matched, only the first is returned.
			if(list.size() <= 0) return null;
			else return list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 取得某一天的所有時程資料，包含當天星期的重複時程。 
	 * <p>已進行排序
	 * @param date 日期
	 * @return 已排序的清單
	 */
	public List<ScheduleModel> getOneDayScheduleByDate(Date date) {
		Cursor cursor = null;
		Calendar scheduleStart = Calendar.getInstance();
		Calendar scheduleEnd = Calendar.getInstance();
		scheduleStart.setTime(date);
		scheduleEnd.setTime(date);
		// The bounds span the whole calendar day of date, from 00:00:00 to 23:59:59, whatever time
		// date carries.
		scheduleStart.set(Calendar.HOUR_OF_DAY, 0);
		scheduleStart.set(Calendar.MINUTE, 0);
		scheduleStart.set(Calendar.SECOND, 0);
		scheduleEnd.set(Calendar.HOUR_OF_DAY, 23);
		scheduleEnd.set(Calendar.MINUTE, 59);
		scheduleEnd.set(Calendar.SECOND, 59);
		List<ScheduleModel> list = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ScheduleTableColumn.DATE).append(" >= ? AND ").
						append(ScheduleTableColumn.DATE).append(" <= ? AND ").
						append(ScheduleTableColumn.REPEAT).append(" = ? ");
			// Only one-off rows match this selection; repeating rows are added below by weekday.
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, 
					null, 
					where.toString(), 
					new String[]{DateConvertUtil.convertCalendarToString(scheduleStart), DateConvertUtil.convertCalendarToString(scheduleEnd), String.valueOf(ScheduleModel.NON_REPEAT)}, null);
			list = fillScheduleModel(cursor);
			
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed query, the one-off part becomes empty but the weekday rows are still
			// added below.
			list = new ArrayList<ScheduleModel>();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		// This call never returns null, because scheduleStart is non-null and the int overload
		// falls back to an empty list.
		list.addAll(getScheduleByRepeat(scheduleStart));
		// orderSchedule empties list, so only its return value holds the schedules.
		return orderSchedule(list);
	}
	
	/**
	 * 取得一段期間內每天的時程
	 * <p>重複時程以今天起往後7天的星期為對照
	 * <p>已進行排序
	 * @return 以日期為key的Map
	 */
	public Map<String, List<ScheduleModel>> getDuringScheduleByDate(Date startTime, Date endTime) {
		// Keys are DateConvertUtil.showDate strings, one for each day from startTime through
		// endTime.
		Map<String, List<ScheduleModel>> returnMap = new HashMap<String, List<ScheduleModel>>();
		Map<Integer, List<ScheduleModel>> tempMap = new HashMap<Integer, List<ScheduleModel>>();
		Calendar temp = Calendar.getInstance();
		// The seven consecutive days cover all DAY_OF_WEEK values 1 to 7, so each day's lookup
		// below finds a list. Called on a Wednesday, it fills Wednesday through Tuesday. Repeating
		// rows are queried once per weekday, not once per day.
		for(int i = 1; i < 8; i++) {//7個weekday
			tempMap.put(temp.get(Calendar.DAY_OF_WEEK), getScheduleByRepeat(temp.getTime()));
			temp.add(Calendar.DATE, 1);
		}
		Cursor cursor = null;
		Calendar scheduleStart = Calendar.getInstance();
		Calendar scheduleEnd = Calendar.getInstance();
		scheduleStart.setTime(startTime);
		scheduleEnd.setTime(endTime);
		scheduleStart.set(Calendar.HOUR_OF_DAY, 0);
		scheduleStart.set(Calendar.MINUTE, 0);
		scheduleStart.set(Calendar.SECOND, 0);
		scheduleEnd.set(Calendar.HOUR_OF_DAY, 23);
		scheduleEnd.set(Calendar.MINUTE, 59);
		scheduleEnd.set(Calendar.SECOND, 59);
		try {
			StringBuilder where = new StringBuilder();
			where.append(ScheduleTableColumn.DATE).append(" >= ? AND ").
						append(ScheduleTableColumn.DATE).append(" <= ? AND ").
						append(ScheduleTableColumn.REPEAT).append(" = ?");
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, 
					null, 
					where.toString(), 
					new String[]{DateConvertUtil.convertCalendarToString(scheduleStart), DateConvertUtil.convertCalendarToString(scheduleEnd), String.valueOf(ScheduleModel.NON_REPEAT)}, null);
			// Holds the range's one-off rows; each pass below moves matched models out of it.
			List<ScheduleModel> list = fillScheduleModel(cursor);
			// Each pass adds an empty list for scheduleStart's day, then moves every remaining
			// one-off model whose day key is now in the map. Removal keeps a model from landing
			// twice. Then the day's weekday rows are appended. startTime's day must be on or
			// before endTime's for the same-day branch to be reached. Example: from the 3rd to the
			// 5th there are passes for the 3rd, 4th and 5th, and the loop breaks on the 5th with
			// three keys.
			while(true) {
				//日期為同一天則結束
				if(DateConvertUtil.isSameDay(scheduleStart, scheduleEnd)) {
					returnMap.put(DateConvertUtil.showDate(scheduleStart), new ArrayList<ScheduleModel>());
					for(Iterator<ScheduleModel> iterator = list.iterator();iterator.hasNext();) {
						ScheduleModel each = iterator.next();
						String key = DateConvertUtil.showDate(each.getDate());
						if(returnMap.containsKey(key)) {
							returnMap.get(key).add(each);
							iterator.remove();
						}
					}
					int dayOfWeek = scheduleStart.get(Calendar.DAY_OF_WEEK);
					// addAll copies the elements, not the list, but the same repeating model
					// objects then sit under every day with that weekday. Changing one of them
					// shows on all those days.
					returnMap.get(DateConvertUtil.showDate(scheduleStart)).addAll(tempMap.get(dayOfWeek));
					break;
				}
				//不為同一天，繼續放入資料中
				else {
					returnMap.put(DateConvertUtil.showDate(scheduleStart), new ArrayList<ScheduleModel>());
					for(Iterator<ScheduleModel> iterator = list.iterator();iterator.hasNext();) {
						ScheduleModel each = iterator.next();
						String key = DateConvertUtil.showDate(each.getDate());
						if(returnMap.containsKey(key)) {
							returnMap.get(key).add(each);
							iterator.remove();
						}
					}
					int dayOfWeek = scheduleStart.get(Calendar.DAY_OF_WEEK);
					returnMap.get(DateConvertUtil.showDate(scheduleStart)).addAll(tempMap.get(dayOfWeek));
					
					// The time fields stay at 00:00:00, so only the day moves.
					scheduleStart.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
		} catch (Exception e) {
			// After an exception, the days filled so far are still returned.
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		for(String key : returnMap.keySet()) {
			// Replacing the value of a key that already exists does not change the HashMap's
			// structure, so iterating keySet while doing this does not throw.
			returnMap.put(key, orderSchedule(returnMap.get(key)));
		}
		return returnMap;
	}
	
	/**
	 * 將Cursor 填入物件中
	 * @param cursor 從resolver取得的資料
	 */
	private List<ScheduleModel> fillScheduleModel(Cursor cursor) {
		// A null cursor yields an empty list, never null.
		List<ScheduleModel> list = new LinkedList<ScheduleModel>();
		if(cursor != null) {
			// Indexes are looked up once per cursor. getColumnIndex returns -1 for a column the
			// cursor lacks.
			int idColumn = cursor.getColumnIndex(ScheduleTableColumn.ID);
			int titleColumn = cursor.getColumnIndex(ScheduleTableColumn.TITLE);
			int voicePathColumn = cursor.getColumnIndex(ScheduleTableColumn.VOICE_PATH);
			int repeatColumn = cursor.getColumnIndex(ScheduleTableColumn.REPEAT);
			int dateColumn = cursor.getColumnIndex(ScheduleTableColumn.DATE);
			int uploadToParseColumn = cursor.getColumnIndex(ScheduleTableColumn.UPLOAD_TO_PARSE);
			
			while(cursor.moveToNext()) {
				ScheduleModel model = new ScheduleModel();
				model.setId(cursor.getInt(idColumn));
				model.setTitle(cursor.getString(titleColumn));
				model.setVoicePath(cursor.getString(voicePathColumn));
				model.setRepeat(cursor.getInt(repeatColumn));
				model.setDate(DateConvertUtil.convertDateByString(cursor.getString(dateColumn)));
				// Any stored value other than UPLOADED counts as not uploaded.
				if(cursor.getInt(uploadToParseColumn)==ScheduleModel.UPLOADED){
					model.setUploadToParse(true);
				}else{
					model.setUploadToParse(false);
				}
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 取得每週為制定特定星期的所有時程資料
	 * @param calendar 以此為星期，找出不分週的所有比對符合星期的時程資料
	 * @return 傳入null則回傳null
	 */
	public List<ScheduleModel> getScheduleByRepeat(Calendar calendar) {
		return calendar == null ? null : getScheduleByRepeat(calendar.get(Calendar.DAY_OF_WEEK));
	}
	
	/**
	 * 取得每週為制定特定星期的所有時程資料
	 * @param date 以此為星期，找出不分週的所有比對符合星期的時程資料
	 * @return 傳入null則回傳null
	 */
	public List<ScheduleModel> getScheduleByRepeat(Date date) {
		return date == null ? null : getScheduleByRepeat(DateConvertUtil.convertDateToCalendar(date));
	}
	
	/**
	 * 取得每週為制定特定星期的所有時程資料
	 * <p>已進行排序
	 * @return 有例外時回傳空的清單
	 */
	public List<ScheduleModel> getScheduleByRepeat(int dayOfWeek) {
		Cursor cursor = null;
		List<ScheduleModel> list = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(" ( ").append(ScheduleTableColumn.REPEAT).append(" & ? ) > 0");
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, 
					null, where.toString(), new String[]{String.valueOf(ScheduleModel.MAPPING_WEEK[dayOfWeek])}, null);
			list = fillScheduleModel(cursor);
			list = orderSchedule(list);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<ScheduleModel>();
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * 依時間排序：每次選出最早的時程，依序放入新的清單
	 * <p>傳入的清單會被清空
	 * @param list 未排序的時程清單
	 * @return 已排序的時程清單
	 */
	private List<ScheduleModel> orderSchedule(List<ScheduleModel> list) {
		// A selection sort that repeatedly moves the model with the earliest time of day, whatever
		// its date. The comparison is strict, so among equal times the earlier entry goes first.
		// Removal is by identity, and the input list is empty on return.
		List<ScheduleModel> returnList = new ArrayList<ScheduleModel>();
		while(list.size() > 0) {
			ScheduleModel earliest = null;
			for(ScheduleModel model : list) {
				if(earliest == null) {
					earliest = model;
				}
				else if(DateConvertUtil.showCalendarTime(model.getDate()).compareTo(DateConvertUtil.showCalendarTime(earliest.getDate())) < 0) {
					earliest = model;
				}
			}
			for(Iterator<ScheduleModel> iterator = list.iterator();iterator.hasNext();) {
				ScheduleModel model = iterator.next();
				// The match is by reference, so an equal but different model is never removed in
				// its place.
				if(model == earliest) {
					iterator.remove();
					returnList.add(earliest);
					break;
				}
			}
		}
		return returnList;
	}
	
	/**
	 *  刪除時程
	 * @param id 時程的id號碼
	 * @return 結果有多少資料被刪除，0為沒有
	 */
	public int deleteScheduleModel(int id) {
		// The column is written as the literal "id", the same value as ScheduleTableColumn.ID.
		return resolver.delete(ScheduleTableColumn.CONTENT_URI, "id = ?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * 取得單天，剩餘未發生時程的資料結果
	 * @param date 要取得的日期為何時，進行查詢
	 * @return 已排序的清單
	 */
	public List<ScheduleModel> getTheDayNotOccurSchedule(Date date) {
		Cursor cursor = null;
		Calendar endTime = Calendar.getInstance();
		endTime.setTime(date);
		endTime.set(Calendar.HOUR_OF_DAY, 23);
		endTime.set(Calendar.MINUTE, 59);
		endTime.set(Calendar.SECOND, 59);
		List<ScheduleModel> list = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ScheduleTableColumn.DATE).append(" >= ? AND ").
						append(ScheduleTableColumn.DATE).append(" <= ? AND ").
						append(ScheduleTableColumn.REPEAT).append(" = ? ");
			// The lower bound is date itself, time included, so one-off rows earlier that day are
			// excluded. The upper bound is the end of that day.
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, null, where.toString(), 
									new String[]{DateConvertUtil.convertCalendarToString(date), DateConvertUtil.convertCalendarToString(endTime), String.valueOf(ScheduleModel.NON_REPEAT)}, null);  
			list = fillScheduleModel(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<ScheduleModel>();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		list.addAll(getRepeatScheduleThatNotOccur(date));
		// Every model's date is moved onto date's day and keeps its own time of day. Setting
		// DAY_OF_YEAR after YEAR sets the month and day of month together. Only the in-memory
		// models change, not the stored rows.
		for(ScheduleModel each : list) {
			Calendar cal = DateConvertUtil.convertDateToCalendar(each.getDate());
			cal.set(Calendar.YEAR, endTime.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, endTime.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_YEAR, endTime.get(Calendar.DAY_OF_YEAR));
			each.setDate(cal);
		}
		
		return orderSchedule(list);
	}
	
	/**
	 * 取得星期時程，並篩選尚未發生的。 
	 * <p>使用星期判斷，而不是日期來判斷
	 * @return 未排序的清單
	 */
	private List<ScheduleModel> getRepeatScheduleThatNotOccur(Date date) {
		Cursor cursor = null;
		Calendar endTime = Calendar.getInstance();
		endTime.setTime(date);
		endTime.set(Calendar.HOUR_OF_DAY, 23);
		endTime.set(Calendar.MINUTE, 59);
		endTime.set(Calendar.SECOND, 59);
		List<ScheduleModel> list = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append("TIME(").append(ScheduleTableColumn.DATE).append(") >= ? AND ").
					append("TIME(").append(ScheduleTableColumn.DATE).append(") <= ? AND ").
						append(" ( ").append(ScheduleTableColumn.REPEAT).append(" & ? ) > 0");
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, null, where.toString(), 
									new String[]{DateConvertUtil.showCalendarTime(date), 
												DateConvertUtil.showCalendarTime(endTime) + ":59", 
												String.valueOf(ScheduleModel.MAPPING_WEEK[endTime.get(Calendar.DAY_OF_WEEK)])}, null);
			list = fillScheduleModel(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<ScheduleModel>();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * 取得過去所有不重複的時程。 
	 * @return 未排序的清單
	 */
	public List<ScheduleModel> getHistory(){
		Cursor cursor = null;
		Calendar endTime = Calendar.getInstance();
		// The cut-off is 23:59:59 of yesterday and the comparison is strict, so rows from today or
		// later are never returned.
		endTime.add(Calendar.DAY_OF_MONTH, -1);
		endTime.set(Calendar.HOUR_OF_DAY, 23);
		endTime.set(Calendar.MINUTE, 59);
		endTime.set(Calendar.SECOND, 59);
		List<ScheduleModel> list = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ScheduleTableColumn.DATE).append(" < ? ").append(" AND ").
					append(ScheduleTableColumn.REPEAT).append(" = ?");
			cursor = resolver.query(ScheduleTableColumn.CONTENT_URI, null, where.toString(), 
									new String[]{DateConvertUtil.convertCalendarToString(endTime), String.valueOf(ScheduleModel.NON_REPEAT)}, null);
			list = fillScheduleModel(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<ScheduleModel>();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}

}
