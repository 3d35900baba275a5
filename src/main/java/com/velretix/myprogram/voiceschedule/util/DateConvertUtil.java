/*
 * Converts between Date, Calendar and text for the schedule screens, files and database.
 * convertDateByString reads the same "yyyy-MM-dd HH:mm:ss" form that convertCalendarToString
 * writes. The other formatters build file names, an HH:mm time and an unpadded date. The Date
 * overloads wrap the date in a default-zone Calendar and delegate to the Calendar versions. Null
 * input yields null, except that showCalendarTime returns "", isSameDay throws, and
 * convertDateToCalendar has no check.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateConvertUtil {
	private static final String TAG = "VoiceSchedule--DateConvertUnit";

	/**
	 * Returns null both for null text and for text that fails to parse, so callers must check the
	 * result. SimpleDateFormat is lenient by default: "2015-13-01 00:00:00" rolls over to January
	 * 2016 instead of failing.
	 */
	public static Calendar convertDateByString(String date) {
		Calendar cal = null;
		if (date == null) {
			return null;
		}
		cal = Calendar.getInstance();
		// A new formatter on each call, since a shared SimpleDateFormat is not safe across
		// threads.
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			cal.setTime(sfd.parse(date));
		} catch (ParseException e) {
			Log.i("VoiceSchedule-BaseActivity", "This ParseException is in catch.");
			cal = null;
		}
		return cal;
	}

	/**
	 * Compares era, year and day of year only, so 2015-03-07 00:01 and 2015-03-07 23:59 count as
	 * the same day. Each calendar's own time zone decides its fields.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
				.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Both dates are read in the default time zone before the comparison.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	/**
	 * Same pattern convertDateByString reads, so the two round-trip to the second. Month is
	 * zero-based in Calendar, hence +1; 2015, month index 2, day 7, 9:05:02 gives "2015-03-07
	 * 09:05:02".
	 */
	public static String convertCalendarToString(Calendar cal) {
		if (cal == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR)).append("-");
		if (cal.get(Calendar.MONTH) + 1 < 10)
			sb.append("0");
		sb.append((cal.get(Calendar.MONTH) + 1)).append("-");
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			sb.append("0");
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");
		if (cal.get(Calendar.HOUR_OF_DAY) < 10)
			sb.append("0");
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");

		if (cal.get(Calendar.MINUTE) < 10)
			sb.append("0");
		sb.append((cal.get(Calendar.MINUTE))).append(":");

		if (cal.get(Calendar.SECOND) < 10)
			sb.append("0");
		sb.append(cal.get(Calendar.SECOND));
		return sb.toString();
	}

	public static String convertCalendarToString(Date date) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return convertCalendarToString(c);
	}

	/**
	 * Fields are not zero-padded. For 2015-03-07 09:05:02 with "mp3" the result is
	 * "2015_3_7_9_5_2.mp3". extendName must be non-null.
	 */
	public static String convertCalendarToStringForFileName(Calendar cal, String extendName) {
		if (cal == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR)).append("_").append((cal.get(Calendar.MONTH) + 1)).append("_")
				.append(cal.get(Calendar.DAY_OF_MONTH)).append("_").append(cal.get(Calendar.HOUR_OF_DAY)).append("_")
				.append((cal.get(Calendar.MINUTE))).append("_").append(cal.get(Calendar.SECOND));

		// Accepting both "mp3" and ".mp3" keeps exactly one dot before the extension.
		if (extendName.startsWith(".")) {
			sb.append(extendName);
		} else {
			sb.append(".").append(extendName);
		}
		return sb.toString();
	}

	public static String convertCalendarToStringForFileName(Date date, String extendName) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return convertCalendarToStringForFileName(c, extendName);
	}

	/**
	 * Zero-padded 24-hour time, so 9:05 gives "09:05". Null gives "" rather than null.
	 */
	public static String showCalendarTime(Calendar cal) {
		if (cal == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		if (cal.get(Calendar.HOUR_OF_DAY) < 10)
			sb.append("0");
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");

		if (cal.get(Calendar.MINUTE) < 10)
			sb.append("0");
		sb.append((cal.get(Calendar.MINUTE)));
		return sb.toString();
	}

	public static String showCalendarTime(Date date) {
		if (date == null) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return showCalendarTime(cal);
	}

	/**
	 * Unpadded, unlike convertCalendarToString: 2015-03-07 gives "2015-3-7".
	 */
	public static String showDate(Calendar cal) {
		if (cal == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR)).append("-");
		sb.append((cal.get(Calendar.MONTH) + 1)).append("-");
		sb.append(cal.get(Calendar.DAY_OF_MONTH));
		return sb.toString();
	}

	public static String showDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return showDate(cal);
	}

	/**
	 * There is no null check here, and Calendar.setTime(null) throws NullPointerException.
	 */
	public static Calendar convertDateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

}
