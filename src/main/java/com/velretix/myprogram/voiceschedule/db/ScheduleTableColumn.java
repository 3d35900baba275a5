/*
 * Names of the schedule table and its columns, plus the content URI for it. DbUnit builds its
 * selections and reads its cursor columns through these constants.
 */
package com.velretix.myprogram.voiceschedule.db;

import android.net.Uri;

/**
 * 語音鬧鐘時程資料表欄位
 */
public class ScheduleTableColumn {
	
	public static final String TABLE_NAME = "schedule";
	
	/**
	 * 時程的id
	 */
	public static final String ID = "id";
	
	/**
	 * 時程名稱
	 */
	public static final String TITLE = "titel";
	
	/**
	 * 語音檔案的路徑
	 */
	public static final String VOICE_PATH = "voice_path";
	
	/**
	 * 重複的星期，以位元表示。 
	 * <p>0為不重複
	 */
	public static final String REPEAT = "repeat";
	
	/**
	 * 時程的日期和時間
	 */
	public static final String DATE = "schedule_date";
	
	/**
	 * 是否已經上傳至parse
	 */
	public static final String UPLOAD_TO_PARSE = "share_to_friends";
	
	/**
	 * The path segment is TABLE_NAME, so this URI addresses the schedule table under that
	 * authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ "sample_author_sodoku_voice_schedule" + "/" + TABLE_NAME);

}
