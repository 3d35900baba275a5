/*
 * Holds one voice schedule (id, time, title, recorded voice file path, weekly repeat days and an
 * upload flag) and turns it into database column values. Any date stored through either setter has
 * its seconds and milliseconds cleared. Repeat days form a bit mask with one bit per weekday, and
 * MAPPING_WEEK translates Calendar weekday numbers into those bits.
 */
package com.velretix.myprogram.voiceschedule.model;

import android.content.ContentValues;

import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;

import java.util.Calendar;
import java.util.Date;

public class ScheduleModel implements IBaseModel {
	private int id;
	private Date date;
	private String voicePath;
	private String title;
	private int repeat;
	private boolean uploadToParse;// default false

	/**
	 * Stored in the "share_to_friends" column by getContentValues in place of the uploadToParse
	 * boolean.
	 */
	public final static int UPLOAD_NOT = 0;
	public final static int UPLOADED = 1;

	/**
	 * 0 means no weekday bit is set; the other constants are single bits that can be OR-ed
	 * together, e.g. MONDAY | FRIDAY = 2 | 32 = 34.
	 */
	public final static int NON_REPEAT = 0;
	public final static int SUNDAY = 1;
	public final static int MONDAY = 1 << 1;
	public final static int TUESDAY = 1 << 2;
	public final static int WEDNESDAY = 1 << 3;
	public final static int THURSDAY = 1 << 4;
	public final static int FRIDAY = 1 << 5;
	public final static int SATURDAY = 1 << 6;
	/**
	 * All seven weekday bits set, 127.
	 */
	public final static int ALL_DAY = (1 << 7) - 1;

	/**
	 * Indexed by Calendar weekday numbers (SUNDAY 1 to SATURDAY 7), so index 0 stays 0 and index 8
	 * holds ALL_DAY; the array length is 9 to fit that last slot.
	 */
	final public static int[] MAPPING_WEEK;
	static {
		MAPPING_WEEK = new int[9];
		MAPPING_WEEK[Calendar.SUNDAY] = SUNDAY;
		MAPPING_WEEK[Calendar.MONDAY] = MONDAY;
		MAPPING_WEEK[Calendar.TUESDAY] = TUESDAY;
		MAPPING_WEEK[Calendar.WEDNESDAY] = WEDNESDAY;
		MAPPING_WEEK[Calendar.THURSDAY] = THURSDAY;
		MAPPING_WEEK[Calendar.FRIDAY] = FRIDAY;
		MAPPING_WEEK[Calendar.SATURDAY] = SATURDAY;
		MAPPING_WEEK[Calendar.SATURDAY + 1] = ALL_DAY;
	}

	public boolean isUploadToParse() {
		return uploadToParse;
	}

	public void setUploadToParse(boolean uploadToParse) {
		this.uploadToParse = uploadToParse;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Truncates the stored time to whole minutes, e.g. 08:30:45.123 becomes 08:30:00.000, so saved
	 * schedule times compare on minutes only; a null date is left as is.
	 */
	private void adjustDateSecond() {
		if (date != null) {
			Calendar c = DateConvertUtil.convertDateToCalendar(date);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			date = c.getTime();
		}
	}

	/**
	 * The Calendar must be non-null, since its time is read before any check; the Date overload
	 * accepts null.
	 */
	public void setDate(Calendar c) {
		date = c.getTime();
		adjustDateSecond();
	}

	public void setDate(Date date) {
		this.date = date;
		adjustDateSecond();
	}

	public String getVoicePath() {
		return voicePath;
	}

	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The id is only put when non-zero, so a new model carries no id column. The date goes through
	 * DateConvertUtil as a string, and the boolean upload flag becomes UPLOADED or UPLOAD_NOT.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (id != 0)
			values.put("id", id);
		values.put("titel", title);
		values.put("voice_path", voicePath);
		values.put("schedule_date", DateConvertUtil
				.convertCalendarToString(date));
		values.put("repeat", repeat);
		values.put("share_to_friends", uploadToParse ? UPLOADED : UPLOAD_NOT);
		return values;
	}

	/**
	 * Copies through the setters, so the date goes through adjustDateSecond again and the copy
	 * receives a new Date from Calendar.getTime rather than sharing this one.
	 */
	@Override
	public ScheduleModel clone() {
		ScheduleModel model = new ScheduleModel();
		model.setDate(date);
		model.setId(id);
		model.setRepeat(repeat);
		model.setTitle(title);
		model.setVoicePath(voicePath);
		model.setUploadToParse(uploadToParse);
		return model;
	}

	@Override
	public String toString() {
		return "ScheduleModel [id=" + id + ", date=" + date + ", voicePath="
				+ voicePath + ", title=" + title + ", repeat=" + repeat
				+ ", uploadToParse=" + uploadToParse + "]";
	}
}
